// Stand-in for the client of the HBase vector store, which no registry serves and whose cluster
// cannot run here. The store is a local folder named by the system property hbase.store (default
// "hbase-store"); the url is not dialled. The folder holds one sub-folder per namespace and one
// <feature class>.properties file per feature class:
//   attributes=NAME:String,AREA:Double        (name:type, java.lang types or full class names)
//   geometry=SHAPE:MultiPolygon:4490          (name:JTS geometry type:SRID)
//   envelope=110,30,120,40                    (minX,minY,maxX,maxY)
package com.geoway.atlas.gis.toolkit.meta.api;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.locationtech.jts.geom.Envelope;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.feature.type.AttributeDescriptor;
import org.opengis.feature.type.AttributeType;
import org.opengis.feature.type.GeometryDescriptor;
import org.opengis.feature.type.Name;

public class AtlasGisToolkitApi {
    private static final String FORMAT = "gw-vector";
    private static final String SUFFIX = ".properties";

    private static File namespaceFolder(String format, String namespace) {
        if (!FORMAT.equals(format)) {
            throw new IllegalArgumentException("unsupported format " + format);
        }
        return new File(System.getProperty("hbase.store", "hbase-store"), namespace);
    }

    public static String[] getFeatureClassNames(String format, String url, String namespace) {
        String[] files = namespaceFolder(format, namespace).list((dir, name) -> name.endsWith(SUFFIX));
        if (files == null) {
            throw new IllegalArgumentException("namespace " + namespace + " not found at " + url);
        }
        Arrays.sort(files);
        return Arrays.stream(files).map(f -> f.substring(0, f.length() - SUFFIX.length())).toArray(String[]::new);
    }

    public static SimpleFeatureType getSimpleFeatureType(String format, String url, String namespace, String name) {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(new File(namespaceFolder(format, namespace), name + SUFFIX))) {
            p.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException("feature class " + namespace + "." + name + " not found at " + url, e);
        }
        List<AttributeDescriptor> attributes = new ArrayList<>();
        for (String attribute : p.getProperty("attributes", "").split(",")) {
            if (!attribute.trim().isEmpty()) {
                String[] parts = attribute.trim().split(":");
                attributes.add(new Attribute(parts[0], binding(parts[1].contains(".") ? parts[1] : "java.lang." + parts[1])));
            }
        }
        String[] geometry = p.getProperty("geometry").split(":");
        Attribute geometryAttribute = new Attribute(geometry[0], binding("org.locationtech.jts.geom." + geometry[1]));
        attributes.add(geometryAttribute);
        double[] box = Arrays.stream(p.getProperty("envelope").split(",")).mapToDouble(Double::parseDouble).toArray();
        return new FeatureType(name, attributes, geometryAttribute, Integer.parseInt(geometry[2]), new Envelope(box[0], box[2], box[1], box[3]));
    }

    /**
     * The family in the bits above the low two (0 points, 1 lines, 2 polygons, 3 other), and 1 in
     * the lowest bit for a multi type.
     */
    public static Integer getGeometryType(SimpleFeatureType sft) {
        String type = sft.getGeometryDescriptor().getType().getBinding().getSimpleName();
        int family = type.endsWith("Point") ? 0 : type.endsWith("LineString") ? 1 : type.endsWith("Polygon") ? 2 : 3;
        return family << 2 | (type.startsWith("Multi") ? 1 : 0);
    }

    public static CoordinateReferenceSystem getCoordinateReferenceSystem(SimpleFeatureType sft) {
        return new CoordinateReferenceSystem(((FeatureType) sft).srid);
    }

    public static Envelope getEnvelope(SimpleFeatureType sft) {
        return ((FeatureType) sft).envelope;
    }

    private static Class<?> binding(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("unknown attribute type " + className, e);
        }
    }

    public static class CoordinateReferenceSystem {
        private final int srid;

        CoordinateReferenceSystem(int srid) {
            this.srid = srid;
        }

        public int getSrid() {
            return srid;
        }
    }

    /**
     * Every attribute is built as an Attribute, so plain fields such as strings or numbers are
     * also GeometryDescriptor instances in this stub; in GeoTools only geometry attributes are
     * GeometryDescriptor instances, so an instanceof GeometryDescriptor check that picks out the
     * geometry field in GeoTools matches every field here.
     */
    private static class Attribute implements GeometryDescriptor {
        private final String name;
        private final Class<?> binding;

        Attribute(String name, Class<?> binding) {
            this.name = name;
            this.binding = binding;
        }

        public Name getName() {
            return () -> name;
        }

        public String getLocalName() {
            return name;
        }

        public AttributeType getType() {
            return () -> binding;
        }
    }

    private static class FeatureType implements SimpleFeatureType {
        private final String name;
        private final List<AttributeDescriptor> attributes;
        private final GeometryDescriptor geometry;
        private final int srid;
        private final Envelope envelope;

        FeatureType(String name, List<AttributeDescriptor> attributes, GeometryDescriptor geometry, int srid, Envelope envelope) {
            this.name = name;
            this.attributes = attributes;
            this.geometry = geometry;
            this.srid = srid;
            this.envelope = envelope;
        }

        public Name getName() {
            return () -> name;
        }

        public List<AttributeDescriptor> getAttributeDescriptors() {
            return attributes;
        }

        public GeometryDescriptor getGeometryDescriptor() {
            return geometry;
        }
    }
}
