package io.raldavio.ksb.services;

/**
 * Generic conversion from one object to another type.
 */
public interface Mapper {
    /**
     * Maps one object to another type by mapping matching fields and properties
     */
    <TDestination> TDestination map(Object source, Class<TDestination> destinationType);
}
