package de.branotor.libs.snakeyaml.introspector;

/**
 * Define what fields of a JavaBean will be serialised.
 * FIELD - process all non transient accessible fields (private is OK). The getter/setter will be
 * ignored. Can process final fields too.
 * PROPERTY - process all get/is/set properties (attributes). The private fields without
 * getter/setter will be ignored. Can process final attributes.
 * BeanAccess.DEFAULT - public getter/setter or public filed.
 */
public enum BeanAccess {
    /**
     * DEFAULT uses public accessors or fields; FIELD ignores accessors; PROPERTY ignores fields
     * lacking accessors.
     */
    DEFAULT, FIELD, PROPERTY
}
