// Stand-in for the host platform's language enum, carried by the request context.
package kd.bos.lang;

public enum Lang {
    zh_CN, en_US
}
