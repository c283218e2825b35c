// Stand-in for GeoTools' org.opengis.feature.type.AttributeDescriptor, which no registry here
// serves: only the members this library calls.
package org.opengis.feature.type;

public interface AttributeDescriptor {
    Name getName();

    String getLocalName();

    AttributeType getType();
}
