// Stand-in for the host platform's simple (primary-key) property descriptor.
package kd.bos.dataentity.metadata;

public interface ISimpleProperty extends IDataEntityProperty {
}
