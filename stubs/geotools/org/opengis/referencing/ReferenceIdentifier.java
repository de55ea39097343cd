// Small stand-in for the GeoTools (GeoAPI) interface of this name (GeoTools isn't served by any registry).
package org.opengis.referencing;

public interface ReferenceIdentifier {

    String getCodeSpace();

    String getCode();
}
