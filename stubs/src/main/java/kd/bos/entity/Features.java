// Stand-in for the host platform's field feature flags, handed to grid containers.
package kd.bos.entity;

public class Features {
}
