/*
 * Stand-in for libgdalalljni, the native glue of GDAL's Java API (org.gdal:gdal), which no
 * registry serves. It holds only the JNI functions that this library's OGR reading reaches, each
 * handing on to libgdal's C API. Build:
 *   gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux -I/usr/include/gdal \
 *       -o libgdalalljni.so gdalalljni.c -lgdal
 */
#include <jni.h>
#include <stdint.h>
#include <string.h>
#include <gdal.h>
#include <ogr_api.h>
#include <ogr_srs_api.h>
#include <cpl_multiproc.h>

#define PTR(p) ((void *)(intptr_t)(p))
#define JPTR(p) ((jlong)(intptr_t)(p))

static jstring str(JNIEnv *env, const char *s) {
    return s ? (*env)->NewStringUTF(env, s) : NULL;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    GDALAllRegister();
    return JNI_VERSION_1_6;
}

JNIEXPORT jint JNICALL Java_org_gdal_gdal_gdalJNI_HasThreadSupport(JNIEnv *env, jclass c) {
    return strcmp(CPLGetThreadingModel(), "stub") != 0;
}

JNIEXPORT jlong JNICALL Java_org_gdal_ogr_ogrJNI_Open_1_1SWIG_10(JNIEnv *env, jclass c, jstring path, jint update) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    GDALDatasetH ds = GDALOpenEx(p, GDAL_OF_VECTOR | (update ? GDAL_OF_UPDATE : 0), NULL, NULL, NULL);
    (*env)->ReleaseStringUTFChars(env, path, p);
    return JPTR(ds);
}

JNIEXPORT jlong JNICALL Java_org_gdal_ogr_ogrJNI_DataSource_1SWIGUpcast(JNIEnv *env, jclass c, jlong p) {
    return p;
}

JNIEXPORT jlong JNICALL Java_org_gdal_ogr_ogrJNI_Layer_1SWIGUpcast(JNIEnv *env, jclass c, jlong p) {
    return p;
}

JNIEXPORT void JNICALL Java_org_gdal_ogr_ogrJNI_delete_1DataSource(JNIEnv *env, jclass c, jlong p) {
    GDALClose(PTR(p));
}

JNIEXPORT jint JNICALL Java_org_gdal_ogr_ogrJNI_DataSource_1GetLayerCount(JNIEnv *env, jclass c, jlong p, jobject o) {
    return GDALDatasetGetLayerCount(PTR(p));
}

JNIEXPORT jlong JNICALL Java_org_gdal_ogr_ogrJNI_DataSource_1GetLayerByIndex(JNIEnv *env, jclass c, jlong p, jobject o, jint i) {
    return JPTR(GDALDatasetGetLayer(PTR(p), i));
}

JNIEXPORT jlong JNICALL Java_org_gdal_ogr_ogrJNI_DataSource_1GetLayerByName(JNIEnv *env, jclass c, jlong p, jobject o, jstring name) {
    const char *n = (*env)->GetStringUTFChars(env, name, NULL);
    OGRLayerH layer = GDALDatasetGetLayerByName(PTR(p), n);
    (*env)->ReleaseStringUTFChars(env, name, n);
    return JPTR(layer);
}

JNIEXPORT jstring JNICALL Java_org_gdal_ogr_ogrJNI_Layer_1GetName(JNIEnv *env, jclass c, jlong p, jobject o) {
    return str(env, OGR_L_GetName(PTR(p)));
}

JNIEXPORT jstring JNICALL Java_org_gdal_ogr_ogrJNI_Layer_1GetGeometryColumn(JNIEnv *env, jclass c, jlong p, jobject o) {
    return str(env, OGR_L_GetGeometryColumn(PTR(p)));
}

JNIEXPORT jint JNICALL Java_org_gdal_ogr_ogrJNI_Layer_1GetGeomType(JNIEnv *env, jclass c, jlong p, jobject o) {
    return OGR_L_GetGeomType(PTR(p));
}

/* Fills argout with minX, maxX, minY, maxY and returns the OGR error code. */
JNIEXPORT jint JNICALL Java_org_gdal_ogr_ogrJNI_Layer_1GetExtent(JNIEnv *env, jclass c, jlong p, jobject o, jdoubleArray argout, jint force) {
    OGREnvelope e;
    OGRErr err = OGR_L_GetExtent(PTR(p), &e, force);
    jdouble box[4] = {e.MinX, e.MaxX, e.MinY, e.MaxY};
    if (err == OGRERR_NONE) {
        (*env)->SetDoubleArrayRegion(env, argout, 0, 4, box);
    }
    return err;
}

JNIEXPORT jstring JNICALL Java_org_gdal_ogr_ogrJNI_Layer_1GetFIDColumn(JNIEnv *env, jclass c, jlong p, jobject o) {
    return str(env, OGR_L_GetFIDColumn(PTR(p)));
}

/* The reference is counted, so the SpatialReference that owns it releases it. */
JNIEXPORT jlong JNICALL Java_org_gdal_ogr_ogrJNI_Layer_1GetSpatialRef(JNIEnv *env, jclass c, jlong p, jobject o) {
    OGRSpatialReferenceH srs = OGR_L_GetSpatialRef(PTR(p));
    if (srs) {
        OSRReference(srs);
    }
    return JPTR(srs);
}

JNIEXPORT jlong JNICALL Java_org_gdal_ogr_ogrJNI_Layer_1GetLayerDefn(JNIEnv *env, jclass c, jlong p, jobject o) {
    return JPTR(OGR_L_GetLayerDefn(PTR(p)));
}

JNIEXPORT jint JNICALL Java_org_gdal_ogr_ogrJNI_FeatureDefn_1GetFieldCount(JNIEnv *env, jclass c, jlong p, jobject o) {
    return OGR_FD_GetFieldCount(PTR(p));
}

JNIEXPORT jlong JNICALL Java_org_gdal_ogr_ogrJNI_FeatureDefn_1GetFieldDefn(JNIEnv *env, jclass c, jlong p, jobject o, jint i) {
    return JPTR(OGR_FD_GetFieldDefn(PTR(p), i));
}

JNIEXPORT jstring JNICALL Java_org_gdal_ogr_ogrJNI_FieldDefn_1GetName(JNIEnv *env, jclass c, jlong p, jobject o) {
    return str(env, OGR_Fld_GetNameRef(PTR(p)));
}

JNIEXPORT jint JNICALL Java_org_gdal_ogr_ogrJNI_FieldDefn_1GetFieldType(JNIEnv *env, jclass c, jlong p, jobject o) {
    return OGR_Fld_GetType(PTR(p));
}

JNIEXPORT jstring JNICALL Java_org_gdal_ogr_ogrJNI_FieldDefn_1GetFieldTypeName(JNIEnv *env, jclass c, jlong p, jobject o, jint type) {
    return str(env, OGR_GetFieldTypeName(type));
}

JNIEXPORT jstring JNICALL Java_org_gdal_osr_osrJNI_SpatialReference_1GetAttrValue_1_1SWIG_10(JNIEnv *env, jclass c, jlong p, jobject o, jstring name, jint child) {
    const char *n = (*env)->GetStringUTFChars(env, name, NULL);
    jstring value = str(env, OSRGetAttrValue(PTR(p), n, child));
    (*env)->ReleaseStringUTFChars(env, name, n);
    return value;
}

JNIEXPORT void JNICALL Java_org_gdal_osr_osrJNI_delete_1SpatialReference(JNIEnv *env, jclass c, jlong p) {
    OSRRelease(PTR(p));
}
