// Stand-in for GeoTools' org.opengis.feature.type.GeometryDescriptor, which no registry here
// serves: only the members this library calls.
package org.opengis.feature.type;

public interface GeometryDescriptor extends AttributeDescriptor {
}
