/*
 * Escapes a whole string, or gives back an Appendable for a given Appendable.
 */
package de.branotor.libs.snakeyaml.external.com.google.gdata.util.common.base;

public interface Escaper {

    String escape(String str);

    Appendable escape(Appendable appendable);
}
