// Small stand-in for the GeoTools (GeoAPI) interface of this name (GeoTools isn't served by any registry).
package org.opengis.referencing.crs;

import java.util.Set;

import org.opengis.referencing.ReferenceIdentifier;

public interface CoordinateReferenceSystem {

    ReferenceIdentifier getName();

    Set<ReferenceIdentifier> getIdentifiers();
}
