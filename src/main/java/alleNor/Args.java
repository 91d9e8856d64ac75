/*
 * Holds two paths, a skip count and a millisecond time limit.
 */
package alleNor;

record Args(String path0, String path1, int skip, int timeLimit) {}
