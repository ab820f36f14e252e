package kd.swc.hpdi.business.service;

/**
 * Converts message text to a field value. Each implementation declares a static getInstance(),
 * through which DataTransformServiceFactory loads it by name.
 */
public interface IDataConvertService<T> {

    T convert(String... data);
}
