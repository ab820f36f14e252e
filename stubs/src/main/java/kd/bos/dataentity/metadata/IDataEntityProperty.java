// Stand-in for the host platform's property descriptor: a named field of an entity type.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {

    String getName();

    Object getValue(DynamicObject dataEntity);

    LocaleString getDisplayName();

    Class<?> getPropertyType();
}
