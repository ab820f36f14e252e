// Stand-in for the host platform's validation error levels.
package kd.bos.entity.validate;

public enum ErrorLevel {
    Error,
    FatalError
}
