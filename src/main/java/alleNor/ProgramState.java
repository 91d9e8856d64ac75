package alleNor;

import java.util.concurrent.atomic.AtomicLong;

/**
 * start is in milliseconds; count and countErr are files checked and failed, bytes is bytes read.
 */
record ProgramState(long start, AtomicLong count, AtomicLong countErr, AtomicLong bytes) {}
