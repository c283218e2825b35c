// Stand-in for GeoTools' org.opengis.feature.simple.SimpleFeatureType, which no registry here
// serves: only the members this library calls.
package org.opengis.feature.simple;

import java.util.List;

import org.opengis.feature.type.AttributeDescriptor;
import org.opengis.feature.type.GeometryDescriptor;
import org.opengis.feature.type.Name;

public interface SimpleFeatureType {
    Name getName();

    List<AttributeDescriptor> getAttributeDescriptors();

    GeometryDescriptor getGeometryDescriptor();
}
