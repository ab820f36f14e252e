// Stand-in for the host platform's pair type (only carried as a value).
package kd.bos.xdb.util;

public class Pair {
}
