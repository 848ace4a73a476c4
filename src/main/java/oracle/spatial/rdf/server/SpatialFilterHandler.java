/*
 * Translates one GeoSPARQL or Oracle geo function call, given as a URI and a list of argument
 * rows, into an Oracle Spatial SQL fragment. The static block fills lookup maps keyed by URI: an
 * argument count, an index-form layout and a functional-form layout (positions, kind codes ending
 * in a comparison code, parameter tables, constants, comparison values), and SQL templates for
 * geometry properties. getFuncSQL picks a layout through canUseIdx, walks the kind codes and emits
 * each SQL argument through the build and gen helpers. It then appends the comparison and, for the
 * joins, a ROWID-pair IN test. Helpers raise SpatialArgException, which is rewrapped as
 * RDFException with URI and position.
 */
package oracle.spatial.rdf.server;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Generates SQL for the GeoSPARQL and Oracle spatial filter functions.
 * Each function has an indexed form, used when the geometry argument is a
 * local variable, and a functional form, used otherwise.
 */
public class SpatialFilterHandler implements FilterFuncHandler {
    // SDO RDF Spatial Indexing and OGC GoeSparql functions
    public static final String RDF_SPATIAL_IDX_NAME = "RDF_V$GEO_IDX";
    public static final String RDF_SPATIAL_MIDX_NAME = "RDF_V$GEO_MIDX";

    /**
     * Option string that enables strict OGC mode.
     */
    public static final String STRICT_OGC = "STRICT_OGC=T";

    // GeoSPARQL function URIs
    public static final String OGC_RDF_NS = "http://www.opengis.net/def/";
    /**
     * Every OGC_* function URI below is this namespace plus a local name. getFuncSQL finds a
     * function only by exact string equality on the map keys, so a URI that differs in case or has
     * a trailing character is reported as an unsupported function.
     */
    public static final String OGC_RDF_FUNC_NS = "http://www.opengis.net/def/function/geosparql/";
    public static final String OGC_SF_EQUALS = OGC_RDF_FUNC_NS + "sfEquals";
    public static final String OGC_SF_DISJOINT = OGC_RDF_FUNC_NS + "sfDisjoint";
    public static final String OGC_SF_DISJOINT_R2R = OGC_RDF_FUNC_NS + "sfDisjointR2R";
    public static final String OGC_SF_INTERSECTS = OGC_RDF_FUNC_NS + "sfIntersects";
    public static final String OGC_SF_TOUCHES = OGC_RDF_FUNC_NS + "sfTouches";
    public static final String OGC_SF_CROSSES = OGC_RDF_FUNC_NS + "sfCrosses";
    public static final String OGC_SF_WITHIN = OGC_RDF_FUNC_NS + "sfWithin";
    public static final String OGC_SF_CONTAINS = OGC_RDF_FUNC_NS + "sfContains";
    public static final String OGC_SF_OVERLAPS = OGC_RDF_FUNC_NS + "sfOverlaps";
    public static final String OGC_RELATE = OGC_RDF_FUNC_NS + "relate";
    public static final String OGC_DISTANCE = OGC_RDF_FUNC_NS + "distance";
    public static final String OGC_BUFFER = OGC_RDF_FUNC_NS + "buffer";
    public static final String OGC_CONVEX_HULL = OGC_RDF_FUNC_NS + "convexHull";
    public static final String OGC_INTERSECTION = OGC_RDF_FUNC_NS + "intersection";
    public static final String OGC_UNION = OGC_RDF_FUNC_NS + "union";
    public static final String OGC_DIFFERENCE = OGC_RDF_FUNC_NS + "difference";
    public static final String OGC_SYM_DIFFERENCE = OGC_RDF_FUNC_NS + "symDifference";
    public static final String OGC_ENVELOPE = OGC_RDF_FUNC_NS + "envelope";
    public static final String OGC_BOUNDARY = OGC_RDF_FUNC_NS + "boundary";
    public static final String OGC_GET_SRID = OGC_RDF_FUNC_NS + "getSRID";
    public static final String OGC_AREA = OGC_RDF_FUNC_NS + "area";
    public static final String OGC_BOUNDING_CIRCLE = OGC_RDF_FUNC_NS + "boundingCircle";
    public static final String OGC_CONCAVE_HULL = OGC_RDF_FUNC_NS + "concaveHull";
    public static final String OGC_GEOMETRY_N = OGC_RDF_FUNC_NS + "geometryN";
    public static final String OGC_LENGTH = OGC_RDF_FUNC_NS + "length";
    public static final String OGC_MAX_X = OGC_RDF_FUNC_NS + "maxX";
    public static final String OGC_MAX_Y = OGC_RDF_FUNC_NS + "maxY";
    public static final String OGC_MAX_Z = OGC_RDF_FUNC_NS + "maxZ";
    public static final String OGC_MIN_X = OGC_RDF_FUNC_NS + "minX";
    public static final String OGC_MIN_Y = OGC_RDF_FUNC_NS + "minY";
    public static final String OGC_MIN_Z = OGC_RDF_FUNC_NS + "minZ";
    public static final String OGC_METRIC_AREA = OGC_RDF_FUNC_NS + "metricArea";
    public static final String OGC_METRIC_BUFFER = OGC_RDF_FUNC_NS + "metricBuffer";
    public static final String OGC_METRIC_DISTANCE = OGC_RDF_FUNC_NS + "metricDistance";
    public static final String OGC_METRIC_LENGTH = OGC_RDF_FUNC_NS + "metricLength";
    public static final String OGC_METRIC_PERIMETER = OGC_RDF_FUNC_NS + "metricPerimeter";
    public static final String OGC_PERIMETER = OGC_RDF_FUNC_NS + "perimeter";
    public static final String OGC_NUM_GEOMETRIES = OGC_RDF_FUNC_NS + "numGeometries";
    public static final String OGC_TRANSFORM = OGC_RDF_FUNC_NS + "transform";
    public static final String OGC_COORDINATE_DIM = OGC_RDF_FUNC_NS + "coordinateDimension";
    public static final String OGC_DIM = OGC_RDF_FUNC_NS + "dimension";
    public static final String OGC_GEOMETRY_TYPE = OGC_RDF_FUNC_NS + "geometryType";
    public static final String OGC_IS_3D = OGC_RDF_FUNC_NS + "is3D";
    public static final String OGC_IS_EMPTY = OGC_RDF_FUNC_NS + "isEmpty";
    public static final String OGC_IS_MEASURED = OGC_RDF_FUNC_NS + "isMeasured";
    public static final String OGC_IS_SIMPLE = OGC_RDF_FUNC_NS + "isSimple";
    public static final String OGC_SPATIAL_DIM = OGC_RDF_FUNC_NS + "spatialDimension";
    public static final String OGC_AGG_B_BOX = OGC_RDF_FUNC_NS + "aggBoundingBox";
    public static final String OGC_AGG_B_CIRCLE = OGC_RDF_FUNC_NS + "aggBoundingCircle";
    public static final String OGC_AGG_CENTROID = OGC_RDF_FUNC_NS + "aggCentroid";
    public static final String OGC_AGG_CONCAVE_HULL = OGC_RDF_FUNC_NS + "aggConcaveHull";
    public static final String OGC_AGG_CONVEX_HULL = OGC_RDF_FUNC_NS + "aggConvexHull";
    public static final String OGC_AGG_UNION = OGC_RDF_FUNC_NS + "aggUnion";
    public static final String OGC_AS_WKT = OGC_RDF_FUNC_NS + "asWKT";
    public static final String OGC_AS_GML = OGC_RDF_FUNC_NS + "asGML";
    public static final String OGC_AS_GEOJSON = OGC_RDF_FUNC_NS + "asGeoJSON";
    public static final String OGC_AS_KML = OGC_RDF_FUNC_NS + "asKML";

    // Oracle SDO Spatial Indexing functions
    public static final String SDO_WIN_DIST = "http://xmlns.oracle.com/rdf/geo/withinDistance";
    /**
     * The idx variants of withinDistance and relate, like nearestNeighbor, are registered only in
     * the index-form maps. Called with a first argument that is not a local variable (and with the
     * R2R bit clear), they therefore fail with the local-variable message. The func variants carry
     * the same functional layout in both map sets, so the form choice makes no difference for
     * them.
     */
    public static final String SDO_IDX_WIN_DIST = "http://xmlns.oracle.com/rdf/geo/idxWithinDistance";
    public static final String SDO_GEOM_WIN_DIST = "http://xmlns.oracle.com/rdf/geo/funcWithinDistance";
    public static final String SDO_RELATE = "http://xmlns.oracle.com/rdf/geo/relate";
    public static final String SDO_IDX_RELATE = "http://xmlns.oracle.com/rdf/geo/idxRelate";
    public static final String SDO_GEOM_RELATE = "http://xmlns.oracle.com/rdf/geo/funcRelate";
    public static final String SDO_NN = "http://xmlns.oracle.com/rdf/geo/nearestNeighbor";
    public static final String SDO_AREA = "http://xmlns.oracle.com/rdf/geo/area";
    public static final String SDO_CENTROID = "http://xmlns.oracle.com/rdf/geo/centroid";
    public static final String SDO_LENGTH = "http://xmlns.oracle.com/rdf/geo/length";
    public static final String SDO_MAX_MBR = "http://xmlns.oracle.com/rdf/geo/maxMbrOrdinate";
    public static final String SDO_MIN_MBR = "http://xmlns.oracle.com/rdf/geo/minMbrOrdinate";
    public static final String SDO_JOIN = "http://xmlns.oracle.com/rdf/geo/sdoJoin";
    public static final String SDO_DIST_JOIN = "http://xmlns.oracle.com/rdf/geo/sdoDistJoin";
    public static final String SDO_GET_SRID = "http://xmlns.oracle.com/rdf/geo/getSRID";

    // Oracle Spatial Functional Spatial Filter Functions
    public static final String SDO_DISTANCE = "http://xmlns.oracle.com/rdf/geo/distance";
    public static final String SDO_BUFFER = "http://xmlns.oracle.com/rdf/geo/buffer";
    public static final String SDO_CONVEX_HULL = "http://xmlns.oracle.com/rdf/geo/convexHull";
    public static final String SDO_INTERSECTION = "http://xmlns.oracle.com/rdf/geo/intersection";
    public static final String SDO_UNION = "http://xmlns.oracle.com/rdf/geo/union";
    public static final String SDO_DIFFERENCE = "http://xmlns.oracle.com/rdf/geo/difference";
    public static final String SDO_XOR = "http://xmlns.oracle.com/rdf/geo/xor";
    public static final String SDO_MBR = "http://xmlns.oracle.com/rdf/geo/mbr";
    public static final String SDO_AGGR_CENTROID = "http://xmlns.oracle.com/rdf/geo/aggrCentroid";
    public static final String SDO_AGGR_CONCAT_LINES = "http://xmlns.oracle.com/rdf/geo/aggrConcatLines";
    public static final String SDO_AGGR_CONVEXHULL = "http://xmlns.oracle.com/rdf/geo/aggrConvexhull";
    public static final String SDO_AGGR_MBR = "http://xmlns.oracle.com/rdf/geo/aggrMBR";
    public static final String SDO_AGGR_UNION = "http://xmlns.oracle.com/rdf/geo/aggrUnion";

    /**
     * Prefix of SRID URIs whose remaining text must parse as a Java int; extractSridFromUri turns
     * ".../srid/8307" into 8307, and a suffix such as "abc" raises the invalid-SRID message.
     */
    public static final String SDO_SRID_PREFIX = "http://xmlns.oracle.com/rdf/geo/srid/";

    /**
     * Message fragments joined by getFuncSQL as INVALID_INVOKE_MSG + uri + " -- " + helper message
     * + " at position " + slot. The helper messages therefore carry no separator, while
     * LOCAL_VAR_MSG and NUM_ARG_MSG bring their own leading " -- " because they are appended
     * straight after the URI.
     */
    private static final String UNSUP_FUNC_MSG = "Unsupported function: ";
    private static final String INVALID_INVOKE_MSG = "Invalid invocation of function ";
    private static final String VAR_GEOM_MSG = "expecting variable or geometry literal";
    private static final String URI_MSG = "expecting URI";
    private static final String NUMERIC_MSG = "expecting numeric value";
    private static final String STRING_MSG = "expecting plain or xsd:string literal";
    private static final String LOCAL_VAR_MSG = " -- only local variables allowed at position ";
    private static final String NUM_ARG_MSG = " -- incorrect number of arguments";
    /**
     * Thrown by getFuncSQL before any layout lookup when the filter context string has no plain
     * option SECONDARY_EXTRACTED whose value is exactly TRUE.
     */
    private static final String SDO_JOIN_LOCAL_MSG =
            "http://xmlns.oracle.com/rdf/geo/sdoJoin can only be invoked on local variables";
    private static final String SDO_DIST_JOIN_LOCAL_MSG =
            "http://xmlns.oracle.com/rdf/geo/sdoDistJoin can only be invoked on local variables";
    private static final String INVALID_SRID_MSG = "Invalid SRID URI: ";
    private static final String UNREC_SRID_MSG = "Unrecognized SRID URI: ";
    private static final String CONST_SRID_MSG = "Only constant SRID URIs allowed";
    private static final String INVALID_UNIT_MSG = "Invalid unit URI: ";
    private static final String UNREC_UNIT_MSG = "Unrecognized unit URI: ";

    // SDO_RELATE masks
    private static final String SDO_EQUALS = "EQUAL";
    private static final String SDO_DISJOINT = "DISJOINT";
    /**
     * Index layouts pass these masks to SDO_RELATE as 'mask=NAME' constants, while functional
     * layouts pass the bare name to SDO_GEOM.RELATE and compare its result with the compConsts
     * value. SDO_INTERSECTS and SDO_ANYINTERACT hold the same text; the second is the value
     * genSDOGeomRelateVerbatimComp rewrites to TRUE.
     */
    private static final String SDO_INTERSECTS = "ANYINTERACT";
    private static final String SDO_ANYINTERACT = "ANYINTERACT";
    private static final String SDO_TOUCHES = "TOUCH";
    private static final String SDO_CROSSES = "OVERLAPBDYDISJOINT";
    /**
     * Within is expressed as either of two SDO masks joined with '+'.
     */
    private static final String SDO_WITHIN = "INSIDE+COVEREDBY";
    /**
     * Like SDO_WITHIN, two masks joined with '+'; the functional sfContains form compares the
     * SDO_GEOM.RELATE result against this whole combined string.
     */
    private static final String SDO_CONTAINS = "CONTAINS+COVERS";
    private static final String SDO_OVERLAPS = "OVERLAPBDYINTERSECT";

    /**
     * Text compared by TRUE_COMP as " = 'TRUE'" and by FALSE_COMP as " != 'TRUE'"; sfIntersects
     * also uses it as its functional comparison value.
     */
    private static final String SDO_TRUE = "TRUE";

    // SDO_RDF object function definitions
    public static final String GEOM_COL = "GEOM";
    /**
     * Function that buildGetVDolGeomCall writes with six column expressions, the SRID and, on
     * 21c-compatible databases, an unescape flag to produce a geometry. GEOM_COL is the column
     * name substituted instead when ctx.matSpaIdx is set.
     */
    public static final String VDOL_GEOM_FUNC = "MDSYS.SDO_RDF.GETV$GEOMETRYVAL";
    /**
     * The operator form is written SDO_RELATE(g1, g2, 'mask=...') = 'TRUE'. The function form
     * takes a dimension after each geometry and the mask between them, and returns a relationship
     * name, so the two need different layouts and comparisons.
     */
    private static final String RELATE_IDX_OP = "SDO_RELATE";
    private static final String RELATE_FUNC_OP = "SDO_GEOM.RELATE";
    private static final String WIN_DIST_OP = "SDO_WITHIN_DISTANCE";
    private static final String WIN_DIST_FUNC_OP = "SDO_GEOM.WITHIN_DISTANCE";
    private static final String DIST_OP = "SDO_GEOM.SDO_DISTANCE";
    private static final String NN_OP = "SDO_NN";
    private static final String BUFFER_OP = "SDO_GEOM.SDO_BUFFER";
    private static final String CONVEX_HULL_OP = "SDO_GEOM.SDO_CONVEXHULL";
    private static final String INTERSECTION_OP = "SDO_GEOM.SDO_INTERSECTION";
    private static final String UNION_OP = "SDO_GEOM.SDO_UNION";
    private static final String DIFF_OP = "SDO_GEOM.SDO_DIFFERENCE";
    private static final String SYM_DIFF_OP = "SDO_GEOM.SDO_XOR";
    private static final String ENVELOPE_OP = "SDO_GEOM.SDO_MBR";
    private static final String AREA_OP = "SDO_GEOM.SDO_AREA";
    private static final String CENTROID_OP = "SDO_GEOM.SDO_CENTROID";
    private static final String LENGTH_OP = "SDO_GEOM.SDO_LENGTH";
    /**
     * Used for OGC length and metricLength, so those emit SDO_GEOM.SDO_DIAMETER; perimeter,
     * metricPerimeter and the Oracle length function use LENGTH_OP instead.
     */
    private static final String DIAMETER_OP = "SDO_GEOM.SDO_DIAMETER";
    private static final String MAX_MBR_OP = "SDO_GEOM.SDO_MAX_MBR_ORDINATE";
    private static final String MIN_MBR_OP = "SDO_GEOM.SDO_MIN_MBR_ORDINATE";
    /**
     * SRID_OP serves OGC getSRID, whose layout adds network owner and network name arguments.
     * SDO_SRID_OP serves the Oracle getSRID, which takes the geometry alone.
     */
    private static final String SRID_OP = "SDO_RDF.GETV$GEOSRID";
    private static final String SDO_SRID_OP = "SDO_RDF.GETV$GEOSRID_SDO";
    private static final String BOUNDARY_OP = "SDO_UTIL.GET_BOUNDARY";
    private static final String SDO_JOIN_OP = "SDO_JOIN";
    private static final String BOUNDING_CIR_OP = "SDO_GEOM.SDO_MBC";
    private static final String CONCAVE_HULL_OP = "SDO_GEOM.SDO_CONCAVEHULL";
    private static final String EXTRACT_OP = "SDO_UTIL.EXTRACT";
    /**
     * Same text as MAX_MBR_OP and MIN_MBR_OP. The OGC maxX..minZ layouts use these with a fixed
     * ordinate of 1, 2 or 3, and the Oracle maxMbrOrdinate and minMbrOrdinate layouts use the
     * other pair with a numeric argument from the query.
     */
    private static final String MAX_MBR_ORD_OP = "SDO_GEOM.SDO_MAX_MBR_ORDINATE";
    private static final String MIN_MBR_ORD_OP = "SDO_GEOM.SDO_MIN_MBR_ORDINATE";
    private static final String NUM_ELEM_OP = "SDO_UTIL.GETNUMELEM";
    private static final String TRANSFORM_OP = "SDO_CS.TRANSFORM";

    // Aggregates
    private static final String AGG_CENTROID_OP = "SDO_AGGR_CENTROID";
    private static final String AGG_CONCAT_LINES_OP = "SDO_AGGR_CONCAT_LINES";
    private static final String AGG_CONVEXHULL_OP = "SDO_AGGR_CONVEXHULL";
    private static final String AGG_CONCAVEHULL_OP = "SDO_AGGR_CONCAVEHULL";
    private static final String AGG_MBR_OP = "SDO_AGGR_MBR";
    private static final String AGG_UNION_OP = "SDO_AGGR_UNION";
    /**
     * Leaves the SDO_AGGR_UNION call open. The aggBoundingCircle layouts follow the aggregate
     * argument with CLOSE_PAREN_ARG, which closes it before the dimension is written as the second
     * argument of the outer SDO_MBC.
     */
    private static final String AGG_BOUNDING_CIR_OP = BOUNDING_CIR_OP + "(" + AGG_UNION_OP;

    // GeoSPARQL functions
    private static final String SDORDF_TO_WKT_OP = "MDSYS.SDO_RDF.CONVERT_TO_WKT_LITERAL";
    /**
     * Each CONVERT_TO_*_LITERAL call receives the geometry followed by options=>'VNAME=T
     * DO_ESCAPE=...'; only the WKT layouts then add the p_network_owner and p_network_name
     * arguments.
     */
    private static final String SDORDF_TO_GML_OP = "MDSYS.SDO_RDF.CONVERT_TO_GML311_LITERAL";
    private static final String SDORDF_TO_GEOJSON_OP = "MDSYS.SDO_RDF.CONVERT_TO_GEOJSON_LITERAL";
    private static final String SDORDF_TO_KML_OP = "MDSYS.SDO_RDF.CONVERT_TO_KML_LITERAL";

    // Geometry property expression templates
    private static final String SDO_GEOM_COORD_DIM = "%s.GET_DIMS()";
    /**
     * Filled with the same geometry expression three times. A GTYPE of 3000 or more gives 3;
     * otherwise the last digit decides: 3001 gives 3, 2001 gives 0, 2006 gives 1, and 2003 falls
     * through to 2. A null geometry yields NULL through NVL2.
     */
    private static final String SDO_GEOM_DIM =
        "NVL2(%s, (CASE WHEN %s.SDO_GTYPE >= 3000 THEN 3 ELSE "
        + "DECODE(MOD(%s.SDO_GTYPE,10), 1, 0, 2, 1, 5, 0, 6, 1, 2) END), NULL)";
    /**
     * Filled twice with the geometry expression. The last digit of SDO_GTYPE picks the sf IRI, so
     * 2003 gives the Polygon IRI. A last digit of 0 falls to the default string, and a null
     * geometry gives NULL.
     */
    private static final String SDO_GEOM_GTYPE =
        "NVL2(%s, DECODE(MOD(%s.SDO_GTYPE,10), "
        + "1, '<http://www.opengis.net/ont/sf#Point>', "
        + "2, '<http://www.opengis.net/ont/sf#LineString>', "
        + "3, '<http://www.opengis.net/ont/sf#Polygon>', "
        + "4, '<http://www.opengis.net/ont/sf#GeometryCollection>', "
        + "5, '<http://www.opengis.net/ont/sf#MultiPoint>', "
        + "6, '<http://www.opengis.net/ont/sf#MultiLineString>', "
        + "7, '<http://www.opengis.net/ont/sf#MultiPolygon>', "
        + "8, '<http://www.opengis.net/ont/sf#Solid>', "
        + "9, '<http://www.opengis.net/ont/sf#MultiSolid>', "
        + "'<http://www.opengis.net/ont/sf#Unkown>'), NULL)";
    /**
     * Subtracts one from GET_DIMS when GET_LRS_DIM is non-zero, then tests for more than two. A
     * three-ordinate geometry with a measure dimension gives 3 - 1 = 2, so false; without a
     * measure it gives 3, so true.
     */
    private static final String SDO_GEOM_IS_3D =
        "NVL2(%s, %s.GET_DIMS() - DECODE(%s.GET_LRS_DIM(), 0, 0, 1), NULL) > 2";
    /**
     * A null SDO_GTYPE is coalesced to 0, so the test is true, while a null geometry makes the
     * comparison NULL = 0, which is unknown rather than true.
     */
    private static final String SDO_GEOM_IS_EMPTY =
        "NVL2(%s, COALESCE(%s.SDO_GTYPE, 0), NULL) = 0";
    /**
     * True when GET_LRS_DIM is above zero; a null geometry gives NULL > 0, which is unknown.
     */
    private static final String SDO_GEOM_IS_MEASURED =
        "NVL2(%s, %s.GET_LRS_DIM(), NULL) > 0";
    /**
     * isSimple is mapped onto ST_ISVALID() = 1; a null geometry yields an unknown comparison.
     */
    private static final String SDO_GEOM_IS_SIMPLE =
        "NVL2(%s, %s.ST_ISVALID(), NULL) = 1";
    /**
     * Same count as SDO_GEOM_IS_3D without the "> 2" test, so a three-ordinate geometry with a
     * measure dimension yields 2.
     */
    private static final String SDO_GEOM_SPATIAL_DIM =
        "NVL2(%s, %s.GET_DIMS() - DECODE(%s.GET_LRS_DIM(), 0, 0, 1), NULL)";

    /**
     * Maps the Qudt URIs in a GeoSPARQL Query to the UOM units defined in 
     * Oracle Spatial.
     */
    private static Map<String, String> qudtSdoTypeMap = new HashMap<String, String>();

    // argument kinds
    private static final int GEOM_ARG = 0;        // geometry arg
    /**
     * Kind codes read from the argTypes arrays. GEOM_ARG, RELATION_ARG and DIM_ARG also appear
     * inside argPositions arrays, where they act only as the plain indexes 0, 1 and 2, and -1
     * marks a slot fed by no query argument.
     */
    private static final int RELATION_ARG = 1;    // Spatial relationship
    private static final int DIM_ARG = 2;         // dimension arg
    private static final int TOL_ARG = 3;         // tolerance arg
    private static final int PARAMS_ARG = 4;      // optional parameters (non-escaped)
    private static final int VERBATIM_PARAMS_ARG = 5; // parameter which is not assumed to need escaping
    private static final int NUMERIC_ARG = 6;     // numeric value
    private static final int VERBATIM_CONST_ARG = 7; // constant that shouldn't be touched
    private static final int TABLE_ARG = 8;       // special table argument
    private static final int GENERIC_GEOM_ARG = 9;        // "GEOM"
    private static final int AGG_GEOM_ARG = 10;   // "SDOAGGRTYPE(GEOM,TOLERANCE)"
    private static final int NET_OWN_ARG = 11;    // argument for network functions
    private static final int NET_NAME_ARG = 12;   // argument for network functions
    private static final int VERBATIM_CONST_INT_ARG = 13; // constant that shouldn't be touched
    private static final int SRID_URI_ARG = 14;   // SRID URI
    private static final int CLOSE_PAREN_ARG = 15;        // Close paren
    private static final int ESC_AND_VNAME_ARG = 16;        // Escape and vname string

    /**
     * Sub-kinds listed in paramStringArgs, paired entry by entry with the argument indexes in
     * paramStringPos. PARAMS_ARG has the same value 4 as OGC_UNIT_PARAM, so layouts that list
     * PARAMS_ARG here are handled as OGC unit parameters.
     */
    private static final int MATRIX_PARAM = 0;           // 9-intersection matrix
    private static final int NO_MASK_MATRIX_PARAM = 1;   // Non-Escaped matrix
    private static final int DIST_PARAM = 2;             // distance metric
    private static final int UNIT_PARAM = 3;             // units for distance metric
    private static final int OGC_UNIT_PARAM = 4;         // UOM units for distance metric

    /**
     * Comparison codes, read only from the last entry of a kind-code array, which getFuncSQL
     * excludes from the argument loop. Their values overlap the argument kinds (TRUE_COMP equals
     * RELATION_ARG), so one of them placed anywhere else would be read as an argument kind.
     */
    private static final int NO_COMP = 0;
    private static final int TRUE_COMP = 1;
    private static final int FALSE_COMP = 10;
    private static final int BOOL_CASE_COMP = 2;        // true, false only
    private static final int RELATION_COMP = 3;         // filter-free spatial relationship comparison
    private static final int VERBATIM_PARAMS_COMP = 4;   // non-quoted params
    private static final int CONST_COMP = 5;             // build constant comparison
    private static final int PARAMS_COMP = 6;            // quote params

    // Per-function argument layouts for the indexed and the functional forms
    private static Map<String, Integer> idxArgCol = new HashMap<String, Integer>();
    /**
     * idxArgCol gives the argument index that canUseIdx tests for a local variable, and its key
     * set is the registry of supported URIs. totalArgs gives the exact argument count getFuncSQL
     * demands. The static block sets the two together for every URI.
     */
    private static Map<String, Integer> totalArgs = new HashMap<String, Integer>();
    /**
     * SQL templates for the geometry-property functions; a URI found here is answered by
     * formatting its template and skips the function-call layouts entirely.
     */
    private static Map<String, String> sdoGeomExprMap = new HashMap<String, String>();
    /**
     * Number of %s markers in the matching template; getFuncSQL passes that many copies of the
     * geometry expression, so a count below the markers makes String.format throw.
     */
    private static Map<String, Integer> sdoGeomExprArgCntMap = new HashMap<String, Integer>();

    /**
     * Functional-form SQL function names. A URI with no entry here and no template can only use
     * the index form.
     */
    private static Map<String, String> sdoFuncMap =
            new HashMap<String, String>();
    /**
     * For each argument slot of the functional form, the index into the query's argument list, or
     * -1 when the slot is filled from the context or constants.
     */
    private static Map<String, int[]> argPositions =
            new HashMap<String, int[]>();
    /**
     * Kind code per functional slot, with the comparison code last; this array, not argPositions,
     * sets how many arguments are written.
     */
    private static Map<String, int[]> argTypes =
            new HashMap<String, int[]>();
    /**
     * For PARAMS_ARG slots, the argument indexes that feed each parameter; paramStringArgs holds
     * the matching sub-kind for each.
     */
    private static Map<String, int[]> paramStringPos =
            new HashMap<String, int[]>();
    private static Map<String, int[]> paramStringArgs =
            new HashMap<String, int[]>();
    /**
     * Constants consumed left to right by VERBATIM_CONST_ARG and VERBATIM_CONST_INT_ARG slots, so
     * their number must equal the count of such slots in the layout.
     */
    private static Map<String, String[]> constArgs =
            new HashMap<String, String[]>();
    /**
     * Value compared against by CONST_COMP in the functional form.
     */
    private static Map<String, String> compConsts =
            new HashMap<String, String>();

    /**
     * The idx* maps mirror the functional maps for the index form, chosen when canUseIdx succeeds
     * or the R2R bit is set.
     */
    private static Map<String, String> idxSdoFuncMap =
            new HashMap<String, String>();
    private static Map<String, int[]> idxArgPositions =
            new HashMap<String, int[]>();
    private static Map<String, int[]> idxArgTypes =
            new HashMap<String, int[]>();
    private static Map<String, int[]> idxParamStringPos =
            new HashMap<String, int[]>();
    private static Map<String, int[]> idxParamStringArgs =
            new HashMap<String, int[]>();
    /**
     * Index-form constants, consumed in slot order exactly like constArgs.
     */
    private static Map<String, String[]> idxConstArgs =
            new HashMap<String, String[]>();
    private static Map<String, String> idxCompConsts =
            new HashMap<String, String>();
    private static Map<String, Object[]> idxGeomObjExprArgs;

    static {
        // Maps QUDT unit local names, case-sensitively, to Oracle unit names. uomUriToSdoUnit
        // reads it for constant URIs, and genOGCUnitParam copies all 19 pairs into a SQL DECODE
        // for URIs known only at run time.
        qudtSdoTypeMap.put("CentiM", "CENTIMETER");
        qudtSdoTypeMap.put("FT", "FOOT");
        qudtSdoTypeMap.put("FT_US", "US_SURVEY_FOOT");
        qudtSdoTypeMap.put("IN", "INCH");
        qudtSdoTypeMap.put("KiloM", "KM");
        qudtSdoTypeMap.put("M", "M");
        qudtSdoTypeMap.put("MI", "MILE");
        qudtSdoTypeMap.put("MilliM", "MM");
        qudtSdoTypeMap.put("YD", "YARD");
        qudtSdoTypeMap.put("AC", "ACRE");
        qudtSdoTypeMap.put("CentiM2", "SQ_CENTIMETER");
        qudtSdoTypeMap.put("FT2", "SQ_FOOT");
        qudtSdoTypeMap.put("HA", "HECTARE");
        qudtSdoTypeMap.put("IN2", "SQ_INCH");
        qudtSdoTypeMap.put("KiloM2", "SQ_KM");
        qudtSdoTypeMap.put("M2", "SQ_M");
        qudtSdoTypeMap.put("MI2", "SQ_MILE");
        qudtSdoTypeMap.put("MilliM2", "SQ_MM");
        qudtSdoTypeMap.put("YD2", "SQ_YARD");

        // The index form emits SDO_RELATE(G0, G1, 'mask=' ||
        // REPLACE(REPLACE(UPPER(m),'T','1'),'F','0')) = 'TRUE', where m is the SQL text of the
        // third argument.
        idxArgCol.put(OGC_RELATE, 0);
        totalArgs.put(OGC_RELATE, 3);
        idxSdoFuncMap.put(OGC_RELATE, RELATE_IDX_OP);
        idxArgPositions.put(OGC_RELATE, new int[] {
            GEOM_ARG,
            RELATION_ARG,
            -1,
            DIM_ARG,
        });
        idxArgTypes.put(OGC_RELATE, new int[] {
            GEOM_ARG,
            GEOM_ARG,
            PARAMS_ARG,
            TRUE_COMP,
        });
        // The single matrix parameter comes from argument 2 and is built with the 'mask=' prefix.
        idxParamStringPos.put(OGC_RELATE, new int[] { 2 });
        idxParamStringArgs.put(OGC_RELATE, new int[] { MATRIX_PARAM });
        sdoFuncMap.put(OGC_RELATE, RELATE_FUNC_OP);
        // Functional positions: geometry 0 in the first slot and, through RELATION_ARG's value 1,
        // geometry 1 in the fourth; the dimensions come from context and the matrix from the
        // parameter tables.
        argPositions.put(OGC_RELATE, new int[] {
            GEOM_ARG,
            -1,
            -1,
            RELATION_ARG,
            -1,
            -1,
        });
        // Yields SDO_GEOM.RELATE(G0, dim, M, G1, dim) = M, where M is the converted matrix without
        // the mask prefix, because PARAMS_COMP rebuilds the same expression for the comparison.
        argTypes.put(OGC_RELATE, new int[] {
            GEOM_ARG,
            DIM_ARG,
            PARAMS_ARG,
            GEOM_ARG,
            DIM_ARG,
            PARAMS_COMP
        });
        paramStringPos.put(OGC_RELATE, new int[] { 2 });
        // The functional call takes the bare 1/0 matrix rather than 'mask=...'.
        paramStringArgs.put(OGC_RELATE, new int[] { NO_MASK_MATRIX_PARAM });

        // GeoSPARQL boundary
        idxArgCol.put(OGC_BOUNDARY, 0);
        // Both forms emit SDO_UTIL.GET_BOUNDARY(G) with no dimension or tolerance.
        totalArgs.put(OGC_BOUNDARY, 1);
        idxSdoFuncMap.put(OGC_BOUNDARY, BOUNDARY_OP);
        idxArgPositions.put(OGC_BOUNDARY, new int[] {
            GEOM_ARG,
            -1,
        });
        idxArgTypes.put(OGC_BOUNDARY, new int[] {
            GEOM_ARG,
            NO_COMP,
        });
        sdoFuncMap.put(OGC_BOUNDARY, BOUNDARY_OP);
        argPositions.put(OGC_BOUNDARY, new int[] {
            GEOM_ARG,
            -1,
        });
        argTypes.put(OGC_BOUNDARY, new int[] {
            GEOM_ARG,
            NO_COMP
        });

        // GeoSPARQL distance
        idxArgCol.put(OGC_DISTANCE, 0);
        totalArgs.put(OGC_DISTANCE, 3);
        idxSdoFuncMap.put(OGC_DISTANCE, DIST_OP);
        idxArgPositions.put(OGC_DISTANCE, new int[] {
            GEOM_ARG,
            -1,
            1,
            -1,
            -1,
            -1
        });
        idxArgTypes.put(OGC_DISTANCE, new int[] {
            GEOM_ARG,
            DIM_ARG,
            GEOM_ARG,
            DIM_ARG,
            PARAMS_ARG,
            NO_COMP
        });
        // Argument 2, the unit URI, feeds the lone parameter slot.
        idxParamStringPos.put(OGC_DISTANCE, new int[] {
            2
        });
        idxParamStringArgs.put(OGC_DISTANCE, new int[] {
            PARAMS_ARG
        });
        sdoFuncMap.put(OGC_DISTANCE, DIST_OP);
        argPositions.put(OGC_DISTANCE, new int[] {
            GEOM_ARG,
            -1,
            1,
            -1,
            -1,
            -1
        });
        argTypes.put(OGC_DISTANCE, new int[] {
            GEOM_ARG,
            DIM_ARG,
            GEOM_ARG,
            DIM_ARG,
            PARAMS_ARG,
            NO_COMP
        });
        paramStringPos.put(OGC_DISTANCE, new int[] {
            2
        });
        paramStringArgs.put(OGC_DISTANCE, new int[] {
            PARAMS_ARG
        });

        // GeoSPARQL buffer
        idxArgCol.put(OGC_BUFFER, 0);
        // Yields SDO_GEOM.SDO_BUFFER(G, dim, to_number(r), U). The radius comes from argument 1
        // and the unit U from argument 2 through the OGC unit path.
        totalArgs.put(OGC_BUFFER, 3);
        idxSdoFuncMap.put(OGC_BUFFER, BUFFER_OP);
        idxArgPositions.put(OGC_BUFFER, new int[] {
            GEOM_ARG,
            -1,
            1,
            -1,
            -1
        });
        idxArgTypes.put(OGC_BUFFER, new int[] {
            GEOM_ARG,
            DIM_ARG,
            NUMERIC_ARG,
            PARAMS_ARG,
            NO_COMP
        });
        idxParamStringPos.put(OGC_BUFFER, new int[] {
            2
        });
        idxParamStringArgs.put(OGC_BUFFER, new int[] {
            PARAMS_ARG
        });
        sdoFuncMap.put(OGC_BUFFER, BUFFER_OP);
        argPositions.put(OGC_BUFFER, new int[] {
            GEOM_ARG,
            -1,
            1,
            -1,
            -1
        });
        argTypes.put(OGC_BUFFER, new int[] {
            GEOM_ARG,
            DIM_ARG,
            NUMERIC_ARG,
            PARAMS_ARG,
            NO_COMP
        });
        paramStringPos.put(OGC_BUFFER, new int[] {
            2
        });
        paramStringArgs.put(OGC_BUFFER, new int[] {
            PARAMS_ARG
        });

        // GeoSPARQL metricBuffer, in meters
        idxArgCol.put(OGC_METRIC_BUFFER, 0);
        // Two arguments only: the unit is the fixed constant 'unit=M', giving
        // SDO_GEOM.SDO_BUFFER(G, dim, R, 'unit=M').
        totalArgs.put(OGC_METRIC_BUFFER, 2);
        idxSdoFuncMap.put(OGC_METRIC_BUFFER, BUFFER_OP);
        idxArgPositions.put(OGC_METRIC_BUFFER, new int[] {
            GEOM_ARG,
            -1,
            1,
            -1,
            -1,
        });
        idxArgTypes.put(OGC_METRIC_BUFFER, new int[] {
            GEOM_ARG,
            DIM_ARG,
            NUMERIC_ARG,
            VERBATIM_CONST_ARG,
            NO_COMP
        });
        idxConstArgs.put(OGC_METRIC_BUFFER, new String[] {
            "unit=M"
        });
        sdoFuncMap.put(OGC_METRIC_BUFFER, BUFFER_OP);
        argPositions.put(OGC_METRIC_BUFFER, new int[] {
            GEOM_ARG,
            -1,
            1,
            -1,
            -1,
        });
        argTypes.put(OGC_METRIC_BUFFER, new int[] {
            GEOM_ARG,
            DIM_ARG,
            NUMERIC_ARG,
            VERBATIM_CONST_ARG,
            NO_COMP
        });
        constArgs.put(OGC_METRIC_BUFFER, new String[] {
            "unit=M"
        });

        // GeoSPARQL envelope
        idxArgCol.put(OGC_ENVELOPE, 0);
        // Both forms emit SDO_GEOM.SDO_MBR(G, dim).
        totalArgs.put(OGC_ENVELOPE, 1);
        idxSdoFuncMap.put(OGC_ENVELOPE, ENVELOPE_OP);
        idxArgPositions.put(OGC_ENVELOPE, new int[] {
            GEOM_ARG,
            -1,
        });
        idxArgTypes.put(OGC_ENVELOPE, new int[] {
            GEOM_ARG,
            DIM_ARG,
            NO_COMP
        });
        sdoFuncMap.put(OGC_ENVELOPE, ENVELOPE_OP);
        argPositions.put(OGC_ENVELOPE, new int[] {
            GEOM_ARG,
            -1,
        });
        argTypes.put(OGC_ENVELOPE, new int[] {
            GEOM_ARG,
            DIM_ARG,
            NO_COMP
        });

        // GeoSPARQL convex hull
        idxArgCol.put(OGC_CONVEX_HULL, 0);
        // Both forms emit SDO_GEOM.SDO_CONVEXHULL(G, dim); the extra -1 in the position array is
        // never read because the kind array has only two argument slots.
        totalArgs.put(OGC_CONVEX_HULL, 1);
        idxSdoFuncMap.put(OGC_CONVEX_HULL, CONVEX_HULL_OP);
        idxArgPositions.put(OGC_CONVEX_HULL, new int[] {
            GEOM_ARG,
            -1,
            -1
        });
        idxArgTypes.put(OGC_CONVEX_HULL, new int[] {
            GEOM_ARG,
            DIM_ARG,
            NO_COMP
        });
        sdoFuncMap.put(OGC_CONVEX_HULL, CONVEX_HULL_OP);
        argPositions.put(OGC_CONVEX_HULL, new int[] {
            GEOM_ARG,
            -1,
            -1
        });
        argTypes.put(OGC_CONVEX_HULL, new int[] {
            GEOM_ARG,
            DIM_ARG,
            NO_COMP
        });

        // GeoSPARQL difference
        idxArgCol.put(OGC_DIFFERENCE, 0);
        // Both forms emit SDO_GEOM.SDO_DIFFERENCE(G0, dim, G1, dim); under the R2R bit each dim is
        // taken from the geometry argument just before it.
        totalArgs.put(OGC_DIFFERENCE, 2);
        idxSdoFuncMap.put(OGC_DIFFERENCE, DIFF_OP);
        idxArgPositions.put(OGC_DIFFERENCE, new int[] {
            GEOM_ARG,
            -1,
            1,
            -1,
            -1,
        });
        idxArgTypes.put(OGC_DIFFERENCE, new int[] {
            GEOM_ARG,
            DIM_ARG,
            GEOM_ARG,
            DIM_ARG,
            NO_COMP
        });
        sdoFuncMap.put(OGC_DIFFERENCE, DIFF_OP);
        argPositions.put(OGC_DIFFERENCE, new int[] {
            GEOM_ARG,
            -1,
            1,
            -1,
            -1,
        });
        argTypes.put(OGC_DIFFERENCE, new int[] {
            GEOM_ARG,
            DIM_ARG,
            GEOM_ARG,
            DIM_ARG,
            NO_COMP
        });

        // GeoSPARQL symmetric difference
        idxArgCol.put(OGC_SYM_DIFFERENCE, 0);
        // Same shape as difference, emitting SDO_GEOM.SDO_XOR(G0, dim, G1, dim).
        totalArgs.put(OGC_SYM_DIFFERENCE, 2);
        idxSdoFuncMap.put(OGC_SYM_DIFFERENCE, SYM_DIFF_OP);
        idxArgPositions.put(OGC_SYM_DIFFERENCE, new int[] {
            GEOM_ARG,
            -1,
            1,
            -1,
            -1,
        });
        idxArgTypes.put(OGC_SYM_DIFFERENCE, new int[] {
            GEOM_ARG,
            DIM_ARG,
            GEOM_ARG,
            DIM_ARG,
            NO_COMP
        });
        sdoFuncMap.put(OGC_SYM_DIFFERENCE, SYM_DIFF_OP);
        argPositions.put(OGC_SYM_DIFFERENCE, new int[] {
            GEOM_ARG,
            -1,
            1,
            -1,
            -1,
        });
        argTypes.put(OGC_SYM_DIFFERENCE, new int[] {
            GEOM_ARG,
            DIM_ARG,
            GEOM_ARG,
            DIM_ARG,
            NO_COMP
        });

        // GeoSPARQL union
        idxArgCol.put(OGC_UNION, 0);
        // Same shape as difference, emitting SDO_GEOM.SDO_UNION(G0, dim, G1, dim).
        totalArgs.put(OGC_UNION, 2);
        idxSdoFuncMap.put(OGC_UNION, UNION_OP);
        idxArgPositions.put(OGC_UNION, new int[] {
            GEOM_ARG,
            -1,
            1,
            -1,
            -1,
        });
        idxArgTypes.put(OGC_UNION, new int[] {
            GEOM_ARG,
            DIM_ARG,
            GEOM_ARG,
            DIM_ARG,
            NO_COMP
        });
        sdoFuncMap.put(OGC_UNION, UNION_OP);
        argPositions.put(OGC_UNION, new int[] {
            GEOM_ARG,
            -1,
            1,
            -1,
            -1,
        });
        argTypes.put(OGC_UNION, new int[] {
            GEOM_ARG,
            DIM_ARG,
            GEOM_ARG,
            DIM_ARG,
            NO_COMP
        });

        // GeoSPARQL intersection
        idxArgCol.put(OGC_INTERSECTION, 0);
        // Same shape as difference, emitting SDO_GEOM.SDO_INTERSECTION(G0, dim, G1, dim).
        totalArgs.put(OGC_INTERSECTION, 2);
        idxSdoFuncMap.put(OGC_INTERSECTION, INTERSECTION_OP);
        idxArgPositions.put(OGC_INTERSECTION, new int[] {
            GEOM_ARG,
            -1,
            1,
            -1,
            -1,
        });
        idxArgTypes.put(OGC_INTERSECTION, new int[] {
            GEOM_ARG,
            DIM_ARG,
            GEOM_ARG,
            DIM_ARG,
            NO_COMP
        });
        sdoFuncMap.put(OGC_INTERSECTION, INTERSECTION_OP);
        argPositions.put(OGC_INTERSECTION, new int[] {
            GEOM_ARG,
            -1,
            1,
            -1,
            -1,
        });
        argTypes.put(OGC_INTERSECTION, new int[] {
            GEOM_ARG,
            DIM_ARG,
            GEOM_ARG,
            DIM_ARG,
            NO_COMP
        });

        // GeoSPARQL getSRID
        idxArgCol.put(OGC_GET_SRID, 0);
        // Emits SDO_RDF.GETV$GEOSRID(G, p_network_owner=>..., p_network_name=>...), each network
        // value being the quoted context name or null.
        totalArgs.put(OGC_GET_SRID, 1);
        idxSdoFuncMap.put(OGC_GET_SRID, SRID_OP);
        idxArgPositions.put(OGC_GET_SRID, new int[] {
            GEOM_ARG,
            -1,
            -1,
            -1
        });
        idxArgTypes.put(OGC_GET_SRID, new int[] {
            GEOM_ARG,
            NET_OWN_ARG,
            NET_NAME_ARG,
            NO_COMP
        });
        sdoFuncMap.put(OGC_GET_SRID, SRID_OP);
        argPositions.put(OGC_GET_SRID, new int[] {
            GEOM_ARG,
            -1,
            -1,
            -1
        });
        argTypes.put(OGC_GET_SRID, new int[] {
            GEOM_ARG,
            NET_OWN_ARG,
            NET_NAME_ARG,
            NO_COMP
        });

        // The index form emits SDO_RELATE(G0, G1, 'mask=EQUAL') = 'TRUE'; the functional form
        // emits SDO_GEOM.RELATE(G0, dim, 'EQUAL', G1, dim) = 'EQUAL'.
        idxArgCol.put(OGC_SF_EQUALS, 0);
        totalArgs.put(OGC_SF_EQUALS, 2);
        idxSdoFuncMap.put(OGC_SF_EQUALS, RELATE_IDX_OP);
        idxArgPositions.put(OGC_SF_EQUALS, new int[] {
            GEOM_ARG,
            RELATION_ARG,
            -1,
            -1,
        });
        idxArgTypes.put(OGC_SF_EQUALS, new int[] {
            GEOM_ARG,
            GEOM_ARG,
            VERBATIM_CONST_ARG,
            TRUE_COMP
        });
        idxConstArgs.put(OGC_SF_EQUALS, new String[] {
            "mask=" + SDO_EQUALS
        });
        sdoFuncMap.put(OGC_SF_EQUALS, RELATE_FUNC_OP);
        argPositions.put(OGC_SF_EQUALS, new int[] {
            GEOM_ARG,
            -1,
            -1,
            RELATION_ARG,
            -1,
            -1
        });
        argTypes.put(OGC_SF_EQUALS, new int[] {
            GEOM_ARG,
            DIM_ARG,
            VERBATIM_CONST_ARG,
            GEOM_ARG,
            DIM_ARG,
            CONST_COMP
        });
        constArgs.put(OGC_SF_EQUALS, new String[] {
            SDO_EQUALS
        });
        compConsts.put(OGC_SF_EQUALS, SDO_EQUALS);

        idxArgCol.put(OGC_SF_DISJOINT, 0);
        // Both forms use the SDO_GEOM.RELATE function with a DISJOINT mask and compare against
        // 'DISJOINT'. The index form is only a label here, as DISJOINT is never passed to the
        // SDO_RELATE operator.
        totalArgs.put(OGC_SF_DISJOINT, 2);
        idxSdoFuncMap.put(OGC_SF_DISJOINT, RELATE_FUNC_OP);
        idxArgPositions.put(OGC_SF_DISJOINT, new int[] {
            GEOM_ARG,
            -1,
            -1,
            RELATION_ARG,
            -1,
            -1
        });
        idxArgTypes.put(OGC_SF_DISJOINT, new int[] {
            GEOM_ARG,
            DIM_ARG,
            VERBATIM_CONST_ARG,
            GEOM_ARG,
            DIM_ARG,
            CONST_COMP
        });
        idxConstArgs.put(OGC_SF_DISJOINT, new String[] {
            SDO_DISJOINT
        });
        idxCompConsts.put(OGC_SF_DISJOINT, SDO_DISJOINT);
        sdoFuncMap.put(OGC_SF_DISJOINT, RELATE_FUNC_OP);
        argPositions.put(OGC_SF_DISJOINT, new int[] {
            GEOM_ARG,
            -1,
            -1,
            RELATION_ARG,
            -1,
            -1
        });
        argTypes.put(OGC_SF_DISJOINT, new int[] {
            GEOM_ARG,
            DIM_ARG,
            VERBATIM_CONST_ARG,
            GEOM_ARG,
            DIM_ARG,
            CONST_COMP
        });
        constArgs.put(OGC_SF_DISJOINT, new String[] {
            SDO_DISJOINT
        });
        compConsts.put(OGC_SF_DISJOINT, SDO_DISJOINT);

        // Disjoint through a negated ANYINTERACT index test
        idxArgCol.put(OGC_SF_DISJOINT_R2R, 0);
        // The index form tests SDO_RELATE(G0, G1, 'mask=ANYINTERACT') != 'TRUE', reaching
        // disjointness by negating an interaction test. The functional form is the same DISJOINT
        // relate as sfDisjoint.
        totalArgs.put(OGC_SF_DISJOINT_R2R, 2);
        idxSdoFuncMap.put(OGC_SF_DISJOINT_R2R, RELATE_IDX_OP);
        idxArgPositions.put(OGC_SF_DISJOINT_R2R, new int[] {
            GEOM_ARG,
            RELATION_ARG,
            -1,
            -1
        });
        idxArgTypes.put(OGC_SF_DISJOINT_R2R, new int[] {
            GEOM_ARG,
            GEOM_ARG,
            VERBATIM_CONST_ARG,
            FALSE_COMP
        });
        idxConstArgs.put(OGC_SF_DISJOINT_R2R, new String[] {
            "mask=" + SDO_INTERSECTS
        });
        sdoFuncMap.put(OGC_SF_DISJOINT_R2R, RELATE_FUNC_OP);
        argPositions.put(OGC_SF_DISJOINT_R2R, new int[] {
            GEOM_ARG,
            -1,
            -1,
            RELATION_ARG,
            -1,
            -1
        });
        argTypes.put(OGC_SF_DISJOINT_R2R, new int[] {
            GEOM_ARG,
            DIM_ARG,
            VERBATIM_CONST_ARG,
            GEOM_ARG,
            DIM_ARG,
            CONST_COMP
        });
        constArgs.put(OGC_SF_DISJOINT_R2R, new String[] {
            SDO_DISJOINT
        });
        compConsts.put(OGC_SF_DISJOINT_R2R, SDO_DISJOINT);

        idxArgCol.put(OGC_SF_INTERSECTS, 0);
        // The functional form asks SDO_GEOM.RELATE for ANYINTERACT but compares with 'TRUE', not
        // with the mask name.
        totalArgs.put(OGC_SF_INTERSECTS, 2);
        idxSdoFuncMap.put(OGC_SF_INTERSECTS, RELATE_IDX_OP);
        idxArgPositions.put(OGC_SF_INTERSECTS, new int[] {
            GEOM_ARG,
            RELATION_ARG,
            -1,
            -1
        });
        idxArgTypes.put(OGC_SF_INTERSECTS, new int[] {
            GEOM_ARG,
            GEOM_ARG,
            VERBATIM_CONST_ARG,
            TRUE_COMP
        });
        idxConstArgs.put(OGC_SF_INTERSECTS, new String[] {
            "mask=" + SDO_INTERSECTS
        });
        sdoFuncMap.put(OGC_SF_INTERSECTS, RELATE_FUNC_OP);
        argPositions.put(OGC_SF_INTERSECTS, new int[] {
            GEOM_ARG,
            -1,
            -1,
            RELATION_ARG,
            -1,
            -1
        });
        argTypes.put(OGC_SF_INTERSECTS, new int[] {
            GEOM_ARG,
            DIM_ARG,
            VERBATIM_CONST_ARG,
            GEOM_ARG,
            DIM_ARG,
            CONST_COMP
        });
        constArgs.put(OGC_SF_INTERSECTS, new String[] {
            SDO_INTERSECTS
        });
        compConsts.put(OGC_SF_INTERSECTS, SDO_TRUE);

        idxArgCol.put(OGC_SF_TOUCHES, 0);
        // Touches follows the sfEquals pattern with the TOUCH mask for both forms.
        totalArgs.put(OGC_SF_TOUCHES, 2);
        idxSdoFuncMap.put(OGC_SF_TOUCHES, RELATE_IDX_OP);
        idxArgPositions.put(OGC_SF_TOUCHES, new int[] {
            GEOM_ARG,
            RELATION_ARG,
            -1,
            -1
        });
        idxArgTypes.put(OGC_SF_TOUCHES, new int[] {
            GEOM_ARG,
            GEOM_ARG,
            VERBATIM_CONST_ARG,
            TRUE_COMP
        });
        idxConstArgs.put(OGC_SF_TOUCHES, new String[] {
            "mask=" + SDO_TOUCHES
        });
        sdoFuncMap.put(OGC_SF_TOUCHES, RELATE_FUNC_OP);
        argPositions.put(OGC_SF_TOUCHES, new int[] {
            GEOM_ARG,
            -1,
            -1,
            RELATION_ARG,
            -1,
            -1
        });
        argTypes.put(OGC_SF_TOUCHES, new int[] {
            GEOM_ARG,
            DIM_ARG,
            VERBATIM_CONST_ARG,
            GEOM_ARG,
            DIM_ARG,
            CONST_COMP
        });
        constArgs.put(OGC_SF_TOUCHES, new String[] {
            SDO_TOUCHES
        });
        compConsts.put(OGC_SF_TOUCHES, SDO_TOUCHES);

        idxArgCol.put(OGC_SF_CROSSES, 0);
        // Crosses follows the same pattern with OVERLAPBDYDISJOINT.
        totalArgs.put(OGC_SF_CROSSES, 2);
        idxSdoFuncMap.put(OGC_SF_CROSSES, RELATE_IDX_OP);
        idxArgPositions.put(OGC_SF_CROSSES, new int[] {
            GEOM_ARG,
            RELATION_ARG,
            -1,
            -1
        });
        idxArgTypes.put(OGC_SF_CROSSES, new int[] {
            GEOM_ARG,
            GEOM_ARG,
            VERBATIM_CONST_ARG,
            TRUE_COMP
        });
        idxConstArgs.put(OGC_SF_CROSSES, new String[] {
            "mask=" + SDO_CROSSES
        });
        sdoFuncMap.put(OGC_SF_CROSSES, RELATE_FUNC_OP);
        argPositions.put(OGC_SF_CROSSES, new int[] {
            GEOM_ARG,
            -1,
            -1,
            RELATION_ARG,
            -1,
            -1
        });
        argTypes.put(OGC_SF_CROSSES, new int[] {
            GEOM_ARG,
            DIM_ARG,
            VERBATIM_CONST_ARG,
            GEOM_ARG,
            DIM_ARG,
            CONST_COMP
        });
        constArgs.put(OGC_SF_CROSSES, new String[] {
            SDO_CROSSES
        });
        compConsts.put(OGC_SF_CROSSES, SDO_CROSSES);

        idxArgCol.put(OGC_SF_WITHIN, 0);
        // Within uses the combined INSIDE+COVEREDBY mask both as the index constant and as the
        // functional comparison value.
        totalArgs.put(OGC_SF_WITHIN, 2);
        idxSdoFuncMap.put(OGC_SF_WITHIN, RELATE_IDX_OP);
        idxArgPositions.put(OGC_SF_WITHIN, new int[] {
            GEOM_ARG,
            RELATION_ARG,
            -1,
            -1
        });
        idxArgTypes.put(OGC_SF_WITHIN, new int[] {
            GEOM_ARG,
            GEOM_ARG,
            VERBATIM_CONST_ARG,
            TRUE_COMP
        });
        idxConstArgs.put(OGC_SF_WITHIN, new String[] {
            "mask=" + SDO_WITHIN
        });
        sdoFuncMap.put(OGC_SF_WITHIN, RELATE_FUNC_OP);
        argPositions.put(OGC_SF_WITHIN, new int[] {
            GEOM_ARG,
            -1,
            -1,
            RELATION_ARG,
            -1,
            -1
        });
        argTypes.put(OGC_SF_WITHIN, new int[] {
            GEOM_ARG,
            DIM_ARG,
            VERBATIM_CONST_ARG,
            GEOM_ARG,
            DIM_ARG,
            CONST_COMP
        });
        constArgs.put(OGC_SF_WITHIN, new String[] {
            SDO_WITHIN
        });
        compConsts.put(OGC_SF_WITHIN, SDO_WITHIN);

        idxArgCol.put(OGC_SF_CONTAINS, 0);
        // Contains uses CONTAINS+COVERS in the same way as within.
        totalArgs.put(OGC_SF_CONTAINS, 2);
        idxSdoFuncMap.put(OGC_SF_CONTAINS, RELATE_IDX_OP);
        idxArgPositions.put(OGC_SF_CONTAINS, new int[] {
            GEOM_ARG,
            RELATION_ARG,
            -1,
            -1
        });
        idxArgTypes.put(OGC_SF_CONTAINS, new int[] {
            GEOM_ARG,
            GEOM_ARG,
            VERBATIM_CONST_ARG,
            TRUE_COMP
        });
        idxConstArgs.put(OGC_SF_CONTAINS, new String[] {
            "mask=" + SDO_CONTAINS
        });
        sdoFuncMap.put(OGC_SF_CONTAINS, RELATE_FUNC_OP);
        argPositions.put(OGC_SF_CONTAINS, new int[] {
            GEOM_ARG,
            -1,
            -1,
            RELATION_ARG,
            -1,
            -1
        });
        argTypes.put(OGC_SF_CONTAINS, new int[] {
            GEOM_ARG,
            DIM_ARG,
            VERBATIM_CONST_ARG,
            GEOM_ARG,
            DIM_ARG,
            CONST_COMP
        });
        constArgs.put(OGC_SF_CONTAINS, new String[] {
            SDO_CONTAINS
        });
        compConsts.put(OGC_SF_CONTAINS, SDO_CONTAINS);

        idxArgCol.put(OGC_SF_OVERLAPS, 0);
        // Overlaps uses OVERLAPBDYINTERSECT in the same way.
        totalArgs.put(OGC_SF_OVERLAPS, 2);
        idxSdoFuncMap.put(OGC_SF_OVERLAPS, RELATE_IDX_OP);
        idxArgPositions.put(OGC_SF_OVERLAPS, new int[] {
            GEOM_ARG,
            RELATION_ARG,
            -1,
            -1
        });
        idxArgTypes.put(OGC_SF_OVERLAPS, new int[] {
            GEOM_ARG,
            GEOM_ARG,
            VERBATIM_CONST_ARG,
            TRUE_COMP
        });
        idxConstArgs.put(OGC_SF_OVERLAPS, new String[] {
            "mask=" + SDO_OVERLAPS
        });
        sdoFuncMap.put(OGC_SF_OVERLAPS, RELATE_FUNC_OP);
        argPositions.put(OGC_SF_OVERLAPS, new int[] {
            GEOM_ARG,
            -1,
            -1,
            RELATION_ARG,
            -1,
            -1
        });
        argTypes.put(OGC_SF_OVERLAPS, new int[] {
            GEOM_ARG,
            DIM_ARG,
            VERBATIM_CONST_ARG,
            GEOM_ARG,
            DIM_ARG,
            CONST_COMP
        });
        constArgs.put(OGC_SF_OVERLAPS, new String[] {
            SDO_OVERLAPS
        });
        compConsts.put(OGC_SF_OVERLAPS, SDO_OVERLAPS);

        // area
        idxArgCol.put(OGC_AREA, 0);
        totalArgs.put(OGC_AREA, 2);
        idxSdoFuncMap.put(OGC_AREA, AREA_OP);
        idxArgPositions.put(OGC_AREA, new int[] {
            GEOM_ARG,
            -1,
            -1,
            -1
        });
        idxArgTypes.put(OGC_AREA, new int[] {
            GEOM_ARG,
            DIM_ARG,
            PARAMS_ARG,
            NO_COMP
        });
        idxParamStringPos.put(OGC_AREA, new int[] {
            1
        });
        idxParamStringArgs.put(OGC_AREA, new int[] {
            OGC_UNIT_PARAM
        });
        sdoFuncMap.put(OGC_AREA, AREA_OP);
        argPositions.put(OGC_AREA, new int[] {
            GEOM_ARG,
            -1,
            -1,
            -1
        });
        argTypes.put(OGC_AREA, new int[] {
            GEOM_ARG,
            DIM_ARG,
            PARAMS_ARG,
            NO_COMP
        });
        paramStringPos.put(OGC_AREA, new int[] {
            1
        });
        paramStringArgs.put(OGC_AREA, new int[] {
            OGC_UNIT_PARAM
        });

        // metricArea - use sq unit for area unit
        idxArgCol.put(OGC_METRIC_AREA, 0);
        // One argument: the unit is the fixed constant 'unit=SQ_M', so the result is in square
        // metres.
        totalArgs.put(OGC_METRIC_AREA, 1);
        idxSdoFuncMap.put(OGC_METRIC_AREA, AREA_OP);
        idxArgPositions.put(OGC_METRIC_AREA, new int[] {
            GEOM_ARG,
            -1,
            -1,
            -1
        });
        idxArgTypes.put(OGC_METRIC_AREA, new int[] {
            GEOM_ARG,
            DIM_ARG,
            VERBATIM_CONST_ARG,
            NO_COMP
        });
        idxConstArgs.put(OGC_METRIC_AREA, new String[] {
            "unit=SQ_M"
        });
        sdoFuncMap.put(OGC_METRIC_AREA, AREA_OP);
        argPositions.put(OGC_METRIC_AREA, new int[] {
            GEOM_ARG,
            -1,
            -1,
            -1
        });
        argTypes.put(OGC_METRIC_AREA, new int[] {
            GEOM_ARG,
            DIM_ARG,
            VERBATIM_CONST_ARG,
            NO_COMP
        });
        constArgs.put(OGC_METRIC_AREA, new String[] {
            "unit=SQ_M"
        });

        // boundingCircle
        idxArgCol.put(OGC_BOUNDING_CIRCLE, 0);
        // Both forms emit SDO_GEOM.SDO_MBC(G, dim).
        totalArgs.put(OGC_BOUNDING_CIRCLE, 1);
        idxSdoFuncMap.put(OGC_BOUNDING_CIRCLE, BOUNDING_CIR_OP);
        idxArgPositions.put(OGC_BOUNDING_CIRCLE, new int[] {
            GEOM_ARG,
            -1,
            -1

        });
        idxArgTypes.put(OGC_BOUNDING_CIRCLE, new int[] {
            GEOM_ARG,
            DIM_ARG,
            NO_COMP
        });
        sdoFuncMap.put(OGC_BOUNDING_CIRCLE, BOUNDING_CIR_OP);
        argPositions.put(OGC_BOUNDING_CIRCLE, new int[] {
            GEOM_ARG,
            -1,
            -1
        });
        argTypes.put(OGC_BOUNDING_CIRCLE, new int[] {
            GEOM_ARG,
            DIM_ARG,
            NO_COMP
        });

        // concaveHull
        idxArgCol.put(OGC_CONCAVE_HULL, 0);
        // The second slot writes ctx.geoTolerance, giving SDO_GEOM.SDO_CONCAVEHULL(G, tol).
        totalArgs.put(OGC_CONCAVE_HULL, 1);
        idxSdoFuncMap.put(OGC_CONCAVE_HULL, CONCAVE_HULL_OP);
        idxArgPositions.put(OGC_CONCAVE_HULL, new int[] {
            GEOM_ARG,
            -1,
            -1
        });
        idxArgTypes.put(OGC_CONCAVE_HULL, new int[] {
            GEOM_ARG,
            TOL_ARG,
            NO_COMP
        });
        sdoFuncMap.put(OGC_CONCAVE_HULL, CONCAVE_HULL_OP);
        argPositions.put(OGC_CONCAVE_HULL, new int[] {
            GEOM_ARG,
            -1,
            -1
        });
        argTypes.put(OGC_CONCAVE_HULL, new int[] {
            GEOM_ARG,
            TOL_ARG,
            NO_COMP
        });

        // geometryN
        idxArgCol.put(OGC_GEOMETRY_N, 0);
        // Argument 1 is the element index: a constant becomes to_number(...), a variable becomes a
        // SEM_APIS.getV$NumericVal call, giving SDO_UTIL.EXTRACT(G, n).
        totalArgs.put(OGC_GEOMETRY_N, 2);
        idxSdoFuncMap.put(OGC_GEOMETRY_N, EXTRACT_OP);
        idxArgPositions.put(OGC_GEOMETRY_N, new int[] {
            GEOM_ARG,
            1,
            -1
        });
        idxArgTypes.put(OGC_GEOMETRY_N, new int[] {
            GEOM_ARG,
            NUMERIC_ARG,
            NO_COMP
        });
        sdoFuncMap.put(OGC_GEOMETRY_N, EXTRACT_OP);
        argPositions.put(OGC_GEOMETRY_N, new int[] {
            GEOM_ARG,
            1,
            -1
        });
        argTypes.put(OGC_GEOMETRY_N, new int[] {
            GEOM_ARG,
            NUMERIC_ARG,
            NO_COMP
        });

        // length
        idxArgCol.put(OGC_LENGTH, 0);
        // Length is emitted as SDO_GEOM.SDO_DIAMETER(G, dim, U), with U built from the unit URI in
        // argument 1.
        totalArgs.put(OGC_LENGTH, 2);
        idxSdoFuncMap.put(OGC_LENGTH, DIAMETER_OP);
        idxArgPositions.put(OGC_LENGTH, new int[] {
            GEOM_ARG,
            -1,
            -1,
            -1
        });
        idxArgTypes.put(OGC_LENGTH, new int[] {
            GEOM_ARG,
            DIM_ARG,
            PARAMS_ARG,
            NO_COMP
        });
        idxParamStringPos.put(OGC_LENGTH, new int[] {
            1
        });
        idxParamStringArgs.put(OGC_LENGTH, new int[] {
            OGC_UNIT_PARAM
        });
        sdoFuncMap.put(OGC_LENGTH, DIAMETER_OP);
        argPositions.put(OGC_LENGTH, new int[] {
            GEOM_ARG,
            -1,
            -1,
            -1
        });
        argTypes.put(OGC_LENGTH, new int[] {
            GEOM_ARG,
            DIM_ARG,
            PARAMS_ARG,
            NO_COMP
        });
        paramStringPos.put(OGC_LENGTH, new int[] {
            1
        });
        paramStringArgs.put(OGC_LENGTH, new int[] {
            OGC_UNIT_PARAM
        });

        // metricLength - Just return the diameter
        idxArgCol.put(OGC_METRIC_LENGTH, 0);
        // Same call as length with the fixed constant 'unit=M'.
        totalArgs.put(OGC_METRIC_LENGTH, 1);
        idxSdoFuncMap.put(OGC_METRIC_LENGTH, DIAMETER_OP);
        idxArgPositions.put(OGC_METRIC_LENGTH, new int[] {
            GEOM_ARG,
            -1,
            -1,
            -1
        });
        idxArgTypes.put(OGC_METRIC_LENGTH, new int[] {
            GEOM_ARG,
            DIM_ARG,
            VERBATIM_CONST_ARG,
            NO_COMP
        });
        idxConstArgs.put(OGC_METRIC_LENGTH, new String[] {
            "unit=M"
        });
        sdoFuncMap.put(OGC_METRIC_LENGTH, DIAMETER_OP);
        argPositions.put(OGC_METRIC_LENGTH, new int[] {
            GEOM_ARG,
            -1,
            -1,
            -1
        });
        argTypes.put(OGC_METRIC_LENGTH, new int[] {
            GEOM_ARG,
            DIM_ARG,
            VERBATIM_CONST_ARG,
            NO_COMP
        });
        constArgs.put(OGC_METRIC_LENGTH, new String[] {
            "unit=M"
        });

        // perimeter - use the LENGTH OP
        idxArgCol.put(OGC_PERIMETER, 0);
        // Perimeter uses SDO_GEOM.SDO_LENGTH(G, dim, U), with U taken from argument 1 as an OGC
        // unit.
        totalArgs.put(OGC_PERIMETER, 2);
        idxSdoFuncMap.put(OGC_PERIMETER, LENGTH_OP);
        idxArgPositions.put(OGC_PERIMETER, new int[] {
            GEOM_ARG,
            -1,
            -1,
            -1
        });
        idxArgTypes.put(OGC_PERIMETER, new int[] {
            GEOM_ARG,
            DIM_ARG,
            PARAMS_ARG,
            NO_COMP
        });
        idxParamStringPos.put(OGC_PERIMETER, new int[] {
            1
        });
        idxParamStringArgs.put(OGC_PERIMETER, new int[] {
            OGC_UNIT_PARAM
        });
        sdoFuncMap.put(OGC_PERIMETER, LENGTH_OP);
        argPositions.put(OGC_PERIMETER, new int[] {
            GEOM_ARG,
            -1,
            -1,
            -1
        });
        argTypes.put(OGC_PERIMETER, new int[] {
            GEOM_ARG,
            DIM_ARG,
            PARAMS_ARG,
            NO_COMP
        });
        paramStringPos.put(OGC_PERIMETER, new int[] {
            1
        });
        paramStringArgs.put(OGC_PERIMETER, new int[] {
            OGC_UNIT_PARAM
        });

        // metricPerimeter - use the LENGTH OP
        idxArgCol.put(OGC_METRIC_PERIMETER, 0);
        // Perimeter in metres: SDO_GEOM.SDO_LENGTH(G, dim, 'unit=M').
        totalArgs.put(OGC_METRIC_PERIMETER, 1);
        idxSdoFuncMap.put(OGC_METRIC_PERIMETER, LENGTH_OP);
        idxArgPositions.put(OGC_METRIC_PERIMETER, new int[] {
            GEOM_ARG,
            -1,
            -1,
            -1
        });
        idxArgTypes.put(OGC_METRIC_PERIMETER, new int[] {
            GEOM_ARG,
            DIM_ARG,
            VERBATIM_CONST_ARG,
            NO_COMP
        });
        idxConstArgs.put(OGC_METRIC_PERIMETER, new String[] {
            "unit=M"
        });
        sdoFuncMap.put(OGC_METRIC_PERIMETER, LENGTH_OP);
        argPositions.put(OGC_METRIC_PERIMETER, new int[] {
            GEOM_ARG,
            -1,
            -1,
            -1
        });
        argTypes.put(OGC_METRIC_PERIMETER, new int[] {
            GEOM_ARG,
            DIM_ARG,
            VERBATIM_CONST_ARG,
            NO_COMP
        });
        constArgs.put(OGC_METRIC_PERIMETER, new String[] {
            "unit=M"
        });

        // Using maxOrdinate 1
        idxArgCol.put(OGC_MAX_X, 0);
        // VERBATIM_CONST_INT_ARG parses the constant "1" and writes it unquoted, giving
        // SDO_GEOM.SDO_MAX_MBR_ORDINATE(G, dim, 1).
        totalArgs.put(OGC_MAX_X, 1);
        idxSdoFuncMap.put(OGC_MAX_X, MAX_MBR_ORD_OP);
        idxArgPositions.put(OGC_MAX_X, new int[] {
            GEOM_ARG,
            -1,
            -1
        });
        idxArgTypes.put(OGC_MAX_X, new int[] {
            GEOM_ARG,
            DIM_ARG,
            VERBATIM_CONST_INT_ARG,
            NO_COMP
        });
        idxConstArgs.put(OGC_MAX_X, new String[] {
            "1"
        });
        sdoFuncMap.put(OGC_MAX_X, MAX_MBR_ORD_OP);
        argPositions.put(OGC_MAX_X, new int[] {
            GEOM_ARG,
            -1,
            -1
        });
        argTypes.put(OGC_MAX_X, new int[] {
            GEOM_ARG,
            DIM_ARG,
            VERBATIM_CONST_INT_ARG,
            NO_COMP
        });
        constArgs.put(OGC_MAX_X, new String[] {
            "1"
        });

        // Using maxOrdinate 2
        idxArgCol.put(OGC_MAX_Y, 0);
        // Same as maxX with ordinate constant 2.
        totalArgs.put(OGC_MAX_Y, 1);
        idxSdoFuncMap.put(OGC_MAX_Y, MAX_MBR_ORD_OP);
        idxArgPositions.put(OGC_MAX_Y, new int[] {
            GEOM_ARG,
            -1,
            -1
        });
        idxArgTypes.put(OGC_MAX_Y, new int[] {
            GEOM_ARG,
            DIM_ARG,
            VERBATIM_CONST_INT_ARG,
            NO_COMP
        });
        idxConstArgs.put(OGC_MAX_Y, new String[] {
            "2"
        });
        sdoFuncMap.put(OGC_MAX_Y, MAX_MBR_ORD_OP);
        argPositions.put(OGC_MAX_Y, new int[] {
            GEOM_ARG,
            -1,
            -1
        });
        argTypes.put(OGC_MAX_Y, new int[] {
            GEOM_ARG,
            DIM_ARG,
            VERBATIM_CONST_INT_ARG,
            NO_COMP
        });
        constArgs.put(OGC_MAX_Y, new String[] {
            "2"
        });

        // Using maxOrdinate 3
        idxArgCol.put(OGC_MAX_Z, 0);
        // Same as maxX with ordinate constant 3.
        totalArgs.put(OGC_MAX_Z, 1);
        idxSdoFuncMap.put(OGC_MAX_Z, MAX_MBR_ORD_OP);
        idxArgPositions.put(OGC_MAX_Z, new int[] {
            GEOM_ARG,
            -1,
            -1
        });
        idxArgTypes.put(OGC_MAX_Z, new int[] {
            GEOM_ARG,
            DIM_ARG,
            VERBATIM_CONST_INT_ARG,
            NO_COMP
        });
        idxConstArgs.put(OGC_MAX_Z, new String[] {
            "3"
        });
        sdoFuncMap.put(OGC_MAX_Z, MAX_MBR_ORD_OP);
        argPositions.put(OGC_MAX_Z, new int[] {
            GEOM_ARG,
            -1,
            -1
        });
        argTypes.put(OGC_MAX_Z, new int[] {
            GEOM_ARG,
            DIM_ARG,
            VERBATIM_CONST_INT_ARG,
            NO_COMP
        });
        constArgs.put(OGC_MAX_Z, new String[] {
            "3"
        });

        // Using minOrdinate 1
        idxArgCol.put(OGC_MIN_X, 0);
        // The min functions repeat the max layouts with SDO_MIN_MBR_ORDINATE and ordinates 1, 2
        // and 3.
        totalArgs.put(OGC_MIN_X, 1);
        idxSdoFuncMap.put(OGC_MIN_X, MIN_MBR_ORD_OP);
        idxArgPositions.put(OGC_MIN_X, new int[] {
            GEOM_ARG,
            -1,
            -1
        });
        idxArgTypes.put(OGC_MIN_X, new int[] {
            GEOM_ARG,
            DIM_ARG,
            VERBATIM_CONST_INT_ARG,
            NO_COMP
        });
        idxConstArgs.put(OGC_MIN_X, new String[] {
            "1"
        });
        sdoFuncMap.put(OGC_MIN_X, MIN_MBR_ORD_OP);
        argPositions.put(OGC_MIN_X, new int[] {
            GEOM_ARG,
            -1,
            -1
        });
        argTypes.put(OGC_MIN_X, new int[] {
            GEOM_ARG,
            DIM_ARG,
            VERBATIM_CONST_INT_ARG,
            NO_COMP
        });
        constArgs.put(OGC_MIN_X, new String[] {
            "1"
        });

        // Using minOrdinate 2
        idxArgCol.put(OGC_MIN_Y, 0);
        totalArgs.put(OGC_MIN_Y, 1);
        idxSdoFuncMap.put(OGC_MIN_Y, MIN_MBR_ORD_OP);
        idxArgPositions.put(OGC_MIN_Y, new int[] {
            GEOM_ARG,
            -1,
            -1
        });
        idxArgTypes.put(OGC_MIN_Y, new int[] {
            GEOM_ARG,
            DIM_ARG,
            VERBATIM_CONST_INT_ARG,
            NO_COMP
        });
        idxConstArgs.put(OGC_MIN_Y, new String[] {
            "2"
        });
        sdoFuncMap.put(OGC_MIN_Y, MIN_MBR_ORD_OP);
        argPositions.put(OGC_MIN_Y, new int[] {
            GEOM_ARG,
            -1,
            -1
        });
        argTypes.put(OGC_MIN_Y, new int[] {
            GEOM_ARG,
            DIM_ARG,
            VERBATIM_CONST_INT_ARG,
            NO_COMP
        });
        constArgs.put(OGC_MIN_Y, new String[] {
            "2"
        });

        // Using minOrdinate 3
        idxArgCol.put(OGC_MIN_Z, 0);
        totalArgs.put(OGC_MIN_Z, 1);
        idxSdoFuncMap.put(OGC_MIN_Z, MIN_MBR_ORD_OP);
        idxArgPositions.put(OGC_MIN_Z, new int[] {
            GEOM_ARG,
            -1,
            -1
        });
        idxArgTypes.put(OGC_MIN_Z, new int[] {
            GEOM_ARG,
            DIM_ARG,
            VERBATIM_CONST_INT_ARG,
            NO_COMP
        });
        idxConstArgs.put(OGC_MIN_Z, new String[] {
            "3"
        });
        sdoFuncMap.put(OGC_MIN_Z, MIN_MBR_ORD_OP);
        argPositions.put(OGC_MIN_Z, new int[] {
            GEOM_ARG,
            -1,
            -1
        });
        argTypes.put(OGC_MIN_Z, new int[] {
            GEOM_ARG,
            DIM_ARG,
            VERBATIM_CONST_INT_ARG,
            NO_COMP
        });
        constArgs.put(OGC_MIN_Z, new String[] {
            "3"
        });

        // metricDistance
        idxArgCol.put(OGC_METRIC_DISTANCE, 0);
        // Two geometries and a fixed 'unit=M', giving SDO_GEOM.SDO_DISTANCE(G0, dim, G1, dim,
        // 'unit=M').
        totalArgs.put(OGC_METRIC_DISTANCE, 2);
        idxSdoFuncMap.put(OGC_METRIC_DISTANCE, DIST_OP);
        idxArgPositions.put(OGC_METRIC_DISTANCE, new int[] {
            GEOM_ARG,
            -1,
            1,
            -1,
            -1,
            -1
        });
        idxArgTypes.put(OGC_METRIC_DISTANCE, new int[] {
            GEOM_ARG,
            DIM_ARG,
            GEOM_ARG,
            DIM_ARG,
            VERBATIM_CONST_ARG,
            NO_COMP
        });
        idxConstArgs.put(OGC_METRIC_DISTANCE, new String[] {
            "unit=M"
        });
        sdoFuncMap.put(OGC_METRIC_DISTANCE, DIST_OP);
        argPositions.put(OGC_METRIC_DISTANCE, new int[] {
            GEOM_ARG,
            -1,
            1,
            -1,
            -1,
            -1
        });
        argTypes.put(OGC_METRIC_DISTANCE, new int[] {
            GEOM_ARG,
            DIM_ARG,
            GEOM_ARG,
            DIM_ARG,
            VERBATIM_CONST_ARG,
            NO_COMP
        });
        constArgs.put(OGC_METRIC_DISTANCE, new String[] {
            "unit=M"
        });

        // numGeometries
        idxArgCol.put(OGC_NUM_GEOMETRIES, 0);
        // Both forms emit SDO_UTIL.GETNUMELEM(G).
        totalArgs.put(OGC_NUM_GEOMETRIES, 1);
        idxSdoFuncMap.put(OGC_NUM_GEOMETRIES, NUM_ELEM_OP);
        idxArgPositions.put(OGC_NUM_GEOMETRIES, new int[] {
            GEOM_ARG,
            -1,
        });
        idxArgTypes.put(OGC_NUM_GEOMETRIES, new int[] {
            GEOM_ARG,
            NO_COMP
        });
        sdoFuncMap.put(OGC_NUM_GEOMETRIES, NUM_ELEM_OP);
        argPositions.put(OGC_NUM_GEOMETRIES, new int[] {
            GEOM_ARG,
            -1,
        });
        argTypes.put(OGC_NUM_GEOMETRIES, new int[] {
            GEOM_ARG,
            NO_COMP
        });

        // Argument 1 must be a constant SRID URI; extractSridFromUri turns .../crs/EPSG/0/4326
        // into SDO_CS.TRANSFORM(G, 4326).
        idxArgCol.put(OGC_TRANSFORM, 0);
        totalArgs.put(OGC_TRANSFORM, 2);
        idxSdoFuncMap.put(OGC_TRANSFORM, TRANSFORM_OP);
        idxArgPositions.put(OGC_TRANSFORM, new int[] {
            GEOM_ARG,
            1,
            -1
        });
        idxArgTypes.put(OGC_TRANSFORM, new int[] {
            GEOM_ARG,
            SRID_URI_ARG,
            NO_COMP
        });
        sdoFuncMap.put(OGC_TRANSFORM, TRANSFORM_OP);
        argPositions.put(OGC_TRANSFORM, new int[] {
            GEOM_ARG,
            1,
            -1
        });
        argTypes.put(OGC_TRANSFORM, new int[] {
            GEOM_ARG,
            SRID_URI_ARG,
            NO_COMP
        });

        // coordinateDimension
        idxArgCol.put(OGC_COORDINATE_DIM, 0);
        // Only the registry and a template are set, so both forms format the template; for a
        // geometry G the result is G.GET_DIMS().
        totalArgs.put(OGC_COORDINATE_DIM, 1);
        sdoGeomExprMap.put(OGC_COORDINATE_DIM, SDO_GEOM_COORD_DIM);
        sdoGeomExprArgCntMap.put(OGC_COORDINATE_DIM, 1);

        // dimension
        idxArgCol.put(OGC_DIM, 0);
        totalArgs.put(OGC_DIM, 1);
        // The three markers all receive the geometry expression.
        sdoGeomExprMap.put(OGC_DIM, SDO_GEOM_DIM);
        sdoGeomExprArgCntMap.put(OGC_DIM, 3);

        // geometryType
        idxArgCol.put(OGC_GEOMETRY_TYPE, 0);
        totalArgs.put(OGC_GEOMETRY_TYPE, 1);
        // Two markers, both receiving the geometry expression.
        sdoGeomExprMap.put(OGC_GEOMETRY_TYPE, SDO_GEOM_GTYPE);
        sdoGeomExprArgCntMap.put(OGC_GEOMETRY_TYPE, 2);

        // is3D
        idxArgCol.put(OGC_IS_3D, 0);
        totalArgs.put(OGC_IS_3D, 1);
        // is3D and spatialDimension use three markers; isEmpty, isMeasured and isSimple below use
        // two.
        sdoGeomExprMap.put(OGC_IS_3D, SDO_GEOM_IS_3D);
        sdoGeomExprArgCntMap.put(OGC_IS_3D, 3);

        // isEmpty
        idxArgCol.put(OGC_IS_EMPTY, 0);
        totalArgs.put(OGC_IS_EMPTY, 1);
        sdoGeomExprMap.put(OGC_IS_EMPTY, SDO_GEOM_IS_EMPTY);
        sdoGeomExprArgCntMap.put(OGC_IS_EMPTY, 2);

        // isMeasured
        idxArgCol.put(OGC_IS_MEASURED, 0);
        totalArgs.put(OGC_IS_MEASURED, 1);
        sdoGeomExprMap.put(OGC_IS_MEASURED, SDO_GEOM_IS_MEASURED);
        sdoGeomExprArgCntMap.put(OGC_IS_MEASURED, 2);

        // isSimple
        idxArgCol.put(OGC_IS_SIMPLE, 0);
        totalArgs.put(OGC_IS_SIMPLE, 1);
        sdoGeomExprMap.put(OGC_IS_SIMPLE, SDO_GEOM_IS_SIMPLE);
        sdoGeomExprArgCntMap.put(OGC_IS_SIMPLE, 2);

        // spatialDimension
        idxArgCol.put(OGC_SPATIAL_DIM, 0);
        totalArgs.put(OGC_SPATIAL_DIM, 1);
        sdoGeomExprMap.put(OGC_SPATIAL_DIM, SDO_GEOM_SPATIAL_DIM);
        sdoGeomExprArgCntMap.put(OGC_SPATIAL_DIM, 3);

        // aggBoundingBox
        idxArgCol.put(OGC_AGG_B_BOX, 0);
        totalArgs.put(OGC_AGG_B_BOX, 1);
        // Uses GEOM_ARG rather than AGG_GEOM_ARG, so SDO_AGGR_MBR receives the bare geometry
        // without an SDOAGGRTYPE wrapper.
        idxSdoFuncMap.put(OGC_AGG_B_BOX, AGG_MBR_OP);
        idxArgPositions.put(OGC_AGG_B_BOX, new int[] {
            GEOM_ARG,
            -1
        });
        idxArgTypes.put(OGC_AGG_B_BOX, new int[] {
            GEOM_ARG,
            NO_COMP
        });
        sdoFuncMap.put(OGC_AGG_B_BOX, AGG_MBR_OP);
        argPositions.put(OGC_AGG_B_BOX, new int[] {
            GEOM_ARG,
            -1
        });
        argTypes.put(OGC_AGG_B_BOX, new int[] {
            GEOM_ARG,
            NO_COMP
        });

        // aggBoundingCircle
        // Oracle Spatial does not have an AGG_B_CERCLE, but we can use the bounding circle function to mimic it
        idxArgCol.put(OGC_AGG_B_CIRCLE, 0);
        totalArgs.put(OGC_AGG_B_CIRCLE, 1);
        // Emits SDO_GEOM.SDO_MBC(SDO_AGGR_UNION(SDOAGGRTYPE(G,tol)), dim). The separator written
        // before CLOSE_PAREN_ARG is trimmed, the paren closes the union, and the dimension follows
        // as the second argument of SDO_MBC.
        idxSdoFuncMap.put(OGC_AGG_B_CIRCLE, AGG_BOUNDING_CIR_OP);
        idxArgPositions.put(OGC_AGG_B_CIRCLE, new int[] {
            GEOM_ARG,
            -1,
            GEOM_ARG,
            -1
        });
        idxArgTypes.put(OGC_AGG_B_CIRCLE, new int[] {
            AGG_GEOM_ARG,
            CLOSE_PAREN_ARG,
            DIM_ARG,
            NO_COMP
        });
        sdoFuncMap.put(OGC_AGG_B_CIRCLE, AGG_BOUNDING_CIR_OP);
        argPositions.put(OGC_AGG_B_CIRCLE, new int[] {
            GEOM_ARG,
            -1,
            -1,
            -1
        });
        argTypes.put(OGC_AGG_B_CIRCLE, new int[] {
            AGG_GEOM_ARG,
            CLOSE_PAREN_ARG,
            DIM_ARG,
            NO_COMP
        });

        // aggCentroid
        idxArgCol.put(OGC_AGG_CENTROID, 0);
        // AGG_GEOM_ARG wraps the geometry, giving SDO_AGGR_CENTROID(SDOAGGRTYPE(G,tol)).
        totalArgs.put(OGC_AGG_CENTROID, 1);
        idxSdoFuncMap.put(OGC_AGG_CENTROID, AGG_CENTROID_OP);
        idxArgPositions.put(OGC_AGG_CENTROID, new int[] {
            GEOM_ARG,
            -1
        });
        idxArgTypes.put(OGC_AGG_CENTROID, new int[] {
            AGG_GEOM_ARG,
            NO_COMP
        });
        sdoFuncMap.put(OGC_AGG_CENTROID, AGG_CENTROID_OP);
        argPositions.put(OGC_AGG_CENTROID, new int[] {
            GEOM_ARG,
            -1
        });
        argTypes.put(OGC_AGG_CENTROID, new int[] {
            AGG_GEOM_ARG,
            NO_COMP
        });

        // aggConcaveHull
        idxArgCol.put(OGC_AGG_CONCAVE_HULL, 0);
        totalArgs.put(OGC_AGG_CONCAVE_HULL, 1);
        idxSdoFuncMap.put(OGC_AGG_CONCAVE_HULL, AGG_CONCAVEHULL_OP);
        idxArgPositions.put(OGC_AGG_CONCAVE_HULL, new int[] {
            GEOM_ARG,
            -1
        });
        idxArgTypes.put(OGC_AGG_CONCAVE_HULL, new int[] {
            AGG_GEOM_ARG,
            NO_COMP
        });
        sdoFuncMap.put(OGC_AGG_CONCAVE_HULL, AGG_CONCAVEHULL_OP);
        argPositions.put(OGC_AGG_CONCAVE_HULL, new int[] {
            GEOM_ARG,
            -1
        });
        argTypes.put(OGC_AGG_CONCAVE_HULL, new int[] {
            AGG_GEOM_ARG,
            NO_COMP
        });

        // aggConvexHull
        idxArgCol.put(OGC_AGG_CONVEX_HULL, 0);
        totalArgs.put(OGC_AGG_CONVEX_HULL, 1);
        idxSdoFuncMap.put(OGC_AGG_CONVEX_HULL, AGG_CONVEXHULL_OP);
        idxArgPositions.put(OGC_AGG_CONVEX_HULL, new int[] {
            GEOM_ARG,
            -1
        });
        idxArgTypes.put(OGC_AGG_CONVEX_HULL, new int[] {
            AGG_GEOM_ARG,
            NO_COMP
        });
        sdoFuncMap.put(OGC_AGG_CONVEX_HULL, AGG_CONVEXHULL_OP);
        argPositions.put(OGC_AGG_CONVEX_HULL, new int[] {
            GEOM_ARG,
            -1
        });
        argTypes.put(OGC_AGG_CONVEX_HULL, new int[] {
            AGG_GEOM_ARG,
            NO_COMP
        });

        // aggUnion
        idxArgCol.put(OGC_AGG_UNION, 0);
        totalArgs.put(OGC_AGG_UNION, 1);
        idxSdoFuncMap.put(OGC_AGG_UNION, AGG_UNION_OP);
        idxArgPositions.put(OGC_AGG_UNION, new int[] {
            GEOM_ARG,
            -1
        });
        idxArgTypes.put(OGC_AGG_UNION, new int[] {
            AGG_GEOM_ARG,
            NO_COMP
        });
        sdoFuncMap.put(OGC_AGG_UNION, AGG_UNION_OP);
        argPositions.put(OGC_AGG_UNION, new int[] {
            GEOM_ARG,
            -1
        });
        argTypes.put(OGC_AGG_UNION, new int[] {
            AGG_GEOM_ARG,
            NO_COMP
        });

        // asWKT
        idxArgCol.put(OGC_AS_WKT, 0);
        // Emits MDSYS.SDO_RDF.CONVERT_TO_WKT_LITERAL(G, options=>'VNAME=T DO_ESCAPE=T',
        // p_network_owner=>..., p_network_name=>...), with DO_ESCAPE=F when the storage form is
        // UNESC.
        totalArgs.put(OGC_AS_WKT, 1);
        idxSdoFuncMap.put(OGC_AS_WKT, SDORDF_TO_WKT_OP);
        idxArgPositions.put(OGC_AS_WKT, new int[] {
            GEOM_ARG,
            -1,
            -1,
            -1,
            -1
        });
        idxArgTypes.put(OGC_AS_WKT, new int[] {
            GEOM_ARG,
            ESC_AND_VNAME_ARG,
            NET_OWN_ARG,
            NET_NAME_ARG,
            NO_COMP
        });
        sdoFuncMap.put(OGC_AS_WKT, SDORDF_TO_WKT_OP);
        argPositions.put(OGC_AS_WKT, new int[] {
            GEOM_ARG,
            -1,
            -1,
            -1,
            -1
        });
        argTypes.put(OGC_AS_WKT, new int[] {
            GEOM_ARG,
            ESC_AND_VNAME_ARG,
            NET_OWN_ARG,
            NET_NAME_ARG,
            NO_COMP
        });

        // asGML
        idxArgCol.put(OGC_AS_GML, 0);
        // Accepts two arguments, but only the first is written into the call, followed by the
        // options argument.
        totalArgs.put(OGC_AS_GML, 2);
        idxSdoFuncMap.put(OGC_AS_GML, SDORDF_TO_GML_OP);
        idxArgPositions.put(OGC_AS_GML, new int[] {
            GEOM_ARG,
            -1,
            -1
        });
        idxArgTypes.put(OGC_AS_GML, new int[] {
            GEOM_ARG,
            ESC_AND_VNAME_ARG,
            NO_COMP
        });
        sdoFuncMap.put(OGC_AS_GML, SDORDF_TO_GML_OP);
        argPositions.put(OGC_AS_GML, new int[] {
            GEOM_ARG,
            -1,
            -1
        });
        argTypes.put(OGC_AS_GML, new int[] {
            GEOM_ARG,
            ESC_AND_VNAME_ARG,
            NO_COMP
        });

        // asGeoJSON
        idxArgCol.put(OGC_AS_GEOJSON, 0);
        totalArgs.put(OGC_AS_GEOJSON, 1);
        idxSdoFuncMap.put(OGC_AS_GEOJSON, SDORDF_TO_GEOJSON_OP);
        idxArgPositions.put(OGC_AS_GEOJSON, new int[] {
            GEOM_ARG,
            -1,
            -1
        });
        idxArgTypes.put(OGC_AS_GEOJSON, new int[] {
            GEOM_ARG,
            ESC_AND_VNAME_ARG,
            NO_COMP
        });
        sdoFuncMap.put(OGC_AS_GEOJSON, SDORDF_TO_GEOJSON_OP);
        argPositions.put(OGC_AS_GEOJSON, new int[] {
            GEOM_ARG,
            -1,
            -1
        });
        argTypes.put(OGC_AS_GEOJSON, new int[] {
            GEOM_ARG,
            ESC_AND_VNAME_ARG,
            NO_COMP
        });

        // asKML
        idxArgCol.put(OGC_AS_KML, 0);
        totalArgs.put(OGC_AS_KML, 1);
        idxSdoFuncMap.put(OGC_AS_KML, SDORDF_TO_KML_OP);
        idxArgPositions.put(OGC_AS_KML, new int[] {
            GEOM_ARG,
            -1,
            -1
        });
        idxArgTypes.put(OGC_AS_KML, new int[] {
            GEOM_ARG,
            ESC_AND_VNAME_ARG,
            NO_COMP
        });
        sdoFuncMap.put(OGC_AS_KML, SDORDF_TO_KML_OP);
        argPositions.put(OGC_AS_KML, new int[] {
            GEOM_ARG,
            -1,
            -1
        });
        argTypes.put(OGC_AS_KML, new int[] {
            GEOM_ARG,
            ESC_AND_VNAME_ARG,
            NO_COMP
        });

        // Only an index form exists. Both table slots write the quoted value table name and both
        // geometry slots the quoted geometry column expression, giving
        // SDO_JOIN('<prefix>RDF_VALUE$', '<geom>', '<prefix>RDF_VALUE$', '<geom>'), which
        // getFuncSQL then wraps in a ROWID IN test.
        idxArgCol.put(SDO_JOIN, 0);
        totalArgs.put(SDO_JOIN, 3);
        idxSdoFuncMap.put(SDO_JOIN, SDO_JOIN_OP);
        idxArgPositions.put(SDO_JOIN, new int[] {
            0,
            0,
            1,
            1
        });
        idxArgTypes.put(SDO_JOIN, new int[] {
            TABLE_ARG,
            GENERIC_GEOM_ARG,
            TABLE_ARG,
            GENERIC_GEOM_ARG,
            NO_COMP
        });

        idxArgCol.put(SDO_DIST_JOIN, 0);
        // Adds argument 2 verbatim as a fifth SDO_JOIN parameter, after the two table and geometry
        // pairs.
        totalArgs.put(SDO_DIST_JOIN, 3);
        idxSdoFuncMap.put(SDO_DIST_JOIN, SDO_JOIN_OP);
        idxArgPositions.put(SDO_DIST_JOIN, new int[] {
            0,
            0,
            1,
            1,
            2
        });
        idxArgTypes.put(SDO_DIST_JOIN, new int[] {
            TABLE_ARG,
            GENERIC_GEOM_ARG,
            TABLE_ARG,
            GENERIC_GEOM_ARG,
            VERBATIM_PARAMS_ARG,
            NO_COMP
        });

        idxArgCol.put(SDO_WIN_DIST, 0);
        // The index form emits SDO_WITHIN_DISTANCE(G0, G1, 'distance='||D || ' ' || 'unit='||U) =
        // 'TRUE', with D from argument 2 and U from argument 3.
        totalArgs.put(SDO_WIN_DIST, 4);
        idxSdoFuncMap.put(SDO_WIN_DIST, WIN_DIST_OP);
        idxArgPositions.put(SDO_WIN_DIST, new int[] {
            GEOM_ARG,
            RELATION_ARG,
            -1,
        });
        idxArgTypes.put(SDO_WIN_DIST, new int[] {
            GEOM_ARG,
            GEOM_ARG,
            PARAMS_ARG,
            TRUE_COMP
        });
        idxParamStringPos.put(SDO_WIN_DIST, new int[] { 2, 3 });
        idxParamStringArgs.put(SDO_WIN_DIST, new int[] { DIST_PARAM, UNIT_PARAM });
        sdoFuncMap.put(SDO_WIN_DIST, WIN_DIST_FUNC_OP);
        // The functional form writes G0, dim, the distance from argument 2, G1 (RELATION_ARG as
        // index 1), dim, then the unit parameter built from argument 3.
        argPositions.put(SDO_WIN_DIST, new int[] {
            GEOM_ARG,
            -1,
            2,
            RELATION_ARG,
            -1,
            -1,
        });
        // Seven kind codes against six positions: the comparison code is never looked up by
        // position, so only the six argument slots need entries.
        argTypes.put(SDO_WIN_DIST, new int[] {
            GEOM_ARG,
            DIM_ARG,
            NUMERIC_ARG,
            GEOM_ARG,
            DIM_ARG,
            PARAMS_ARG,
            TRUE_COMP
        });
        paramStringPos.put(SDO_WIN_DIST, new int[] {
            3
        });
        paramStringArgs.put(SDO_WIN_DIST, new int[] {
            UNIT_PARAM
        });

        idxArgCol.put(SDO_IDX_WIN_DIST, 0);
        // Index-only; argument 2 is passed verbatim as the parameter string (DIM_ARG's value 2
        // serving as the index).
        totalArgs.put(SDO_IDX_WIN_DIST, 3);
        idxSdoFuncMap.put(SDO_IDX_WIN_DIST, WIN_DIST_OP);
        idxArgPositions.put(SDO_IDX_WIN_DIST, new int[] {
            GEOM_ARG,
            RELATION_ARG,
            DIM_ARG,
            -1
        });
        idxArgTypes.put(SDO_IDX_WIN_DIST, new int[] {
            GEOM_ARG,
            GEOM_ARG,
            VERBATIM_PARAMS_ARG,
            TRUE_COMP
        });

        idxArgCol.put(SDO_GEOM_WIN_DIST, 0);
        // Functional only: SDO_GEOM.WITHIN_DISTANCE(G0, dim, D, G1, dim, P) = 'TRUE', with the
        // parameter string P taken verbatim from argument 3.
        totalArgs.put(SDO_GEOM_WIN_DIST, 4);
        idxSdoFuncMap.put(SDO_GEOM_WIN_DIST, WIN_DIST_FUNC_OP);
        idxArgPositions.put(SDO_GEOM_WIN_DIST, new int[] {
            GEOM_ARG,
            -1,
            2,
            RELATION_ARG,
            -1,
            3
        });
        idxArgTypes.put(SDO_GEOM_WIN_DIST, new int[] {
            GEOM_ARG,
            DIM_ARG,
            NUMERIC_ARG,
            GEOM_ARG,
            DIM_ARG,
            VERBATIM_PARAMS_ARG,
            TRUE_COMP
        });
        sdoFuncMap.put(SDO_GEOM_WIN_DIST, WIN_DIST_FUNC_OP);
        argPositions.put(SDO_GEOM_WIN_DIST, new int[] {
            GEOM_ARG,
            -1,
            2,
            RELATION_ARG,
            -1,
            3
        });
        argTypes.put(SDO_GEOM_WIN_DIST, new int[] {
            GEOM_ARG,
            DIM_ARG,
            NUMERIC_ARG,
            GEOM_ARG,
            DIM_ARG,
            VERBATIM_PARAMS_ARG,
            TRUE_COMP
        });

        idxArgCol.put(SDO_RELATE, 0);
        // The index form passes argument 2 verbatim as the parameter string and tests the result
        // for 'TRUE'.
        totalArgs.put(SDO_RELATE, 3);
        idxSdoFuncMap.put(SDO_RELATE, RELATE_IDX_OP);
        idxArgPositions.put(SDO_RELATE, new int[] {
            GEOM_ARG,
            RELATION_ARG,
            DIM_ARG,
            -1
        });
        idxArgTypes.put(SDO_RELATE, new int[] {
            GEOM_ARG,
            GEOM_ARG,
            VERBATIM_PARAMS_ARG,
            TRUE_COMP
        });
        sdoFuncMap.put(SDO_RELATE, RELATE_FUNC_OP);
        // The functional form writes argument 2 both as the mask and, through the sixth position,
        // as the comparison. A mask text of anyinteract is then compared as 'TRUE', and any other
        // mask as its upper-case text.
        argPositions.put(SDO_RELATE, new int[] {
            GEOM_ARG,
            -1,
            2,
            RELATION_ARG,
            -1,
            2
        });
        argTypes.put(SDO_RELATE, new int[] {
            GEOM_ARG,
            DIM_ARG,
            VERBATIM_PARAMS_ARG,
            GEOM_ARG,
            DIM_ARG,
            VERBATIM_PARAMS_COMP
        });

        idxArgCol.put(SDO_IDX_RELATE, 0);
        // Index-only twin of the Oracle relate function.
        totalArgs.put(SDO_IDX_RELATE, 3);
        idxSdoFuncMap.put(SDO_IDX_RELATE, RELATE_IDX_OP);
        idxArgPositions.put(SDO_IDX_RELATE, new int[] {
            GEOM_ARG,
            RELATION_ARG,
            DIM_ARG,
            -1
        });
        idxArgTypes.put(SDO_IDX_RELATE, new int[] {
            GEOM_ARG,
            GEOM_ARG,
            VERBATIM_PARAMS_ARG,
            TRUE_COMP
        });

        idxArgCol.put(SDO_GEOM_RELATE, 0);
        // Functional, with NO_COMP, so the SQL is the bare SDO_GEOM.RELATE(...) call returning the
        // relationship name rather than a boolean test.
        totalArgs.put(SDO_GEOM_RELATE, 3);
        idxSdoFuncMap.put(SDO_GEOM_RELATE, RELATE_FUNC_OP);
        idxArgPositions.put(SDO_GEOM_RELATE, new int[] {
            GEOM_ARG,
            -1,
            2,
            RELATION_ARG,
            -1
        });
        idxArgTypes.put(SDO_GEOM_RELATE, new int[] {
            GEOM_ARG,
            DIM_ARG,
            VERBATIM_PARAMS_ARG,
            GEOM_ARG,
            DIM_ARG,
            NO_COMP
        });
        sdoFuncMap.put(SDO_GEOM_RELATE, RELATE_FUNC_OP);
        argPositions.put(SDO_GEOM_RELATE, new int[] {
            GEOM_ARG,
            -1,
            2,
            RELATION_ARG,
            -1
        });
        argTypes.put(SDO_GEOM_RELATE, new int[] {
            GEOM_ARG,
            DIM_ARG,
            VERBATIM_PARAMS_ARG,
            GEOM_ARG,
            DIM_ARG,
            NO_COMP
        });

        idxArgCol.put(SDO_NN, 0);
        // Index-only: SDO_NN(G0, G1, P) = 'TRUE', with the parameter string P from argument 2.
        totalArgs.put(SDO_NN, 3);
        idxSdoFuncMap.put(SDO_NN, NN_OP);
        idxArgPositions.put(SDO_NN, new int[] {
            GEOM_ARG,
            RELATION_ARG,
            DIM_ARG,
            -1
        });
        idxArgTypes.put(SDO_NN, new int[] {
            GEOM_ARG,
            GEOM_ARG,
            VERBATIM_PARAMS_ARG,
            TRUE_COMP
        });

        idxArgCol.put(SDO_AREA, 0);
        // Argument 1 goes in verbatim as the parameter string: SDO_GEOM.SDO_AREA(G, dim, P).
        totalArgs.put(SDO_AREA, 2);
        idxSdoFuncMap.put(SDO_AREA, AREA_OP);
        idxArgPositions.put(SDO_AREA, new int[] {
            GEOM_ARG,
            -1,
            1,
            -1
        });
        idxArgTypes.put(SDO_AREA, new int[] {
            GEOM_ARG,
            DIM_ARG,
            VERBATIM_PARAMS_ARG,
            NO_COMP
        });
        sdoFuncMap.put(SDO_AREA, AREA_OP);
        argPositions.put(SDO_AREA, new int[] {
            GEOM_ARG,
            -1,
            1,
            -1
        });
        argTypes.put(SDO_AREA, new int[] {
            GEOM_ARG,
            DIM_ARG,
            VERBATIM_PARAMS_ARG,
            NO_COMP
        });

        idxArgCol.put(SDO_CENTROID, 0);
        // Both forms emit SDO_GEOM.SDO_CENTROID(G, dim).
        totalArgs.put(SDO_CENTROID, 1);
        idxSdoFuncMap.put(SDO_CENTROID, CENTROID_OP);
        idxArgPositions.put(SDO_CENTROID, new int[] {
            GEOM_ARG,
            -1,
            -1
        });
        idxArgTypes.put(SDO_CENTROID, new int[] {
            GEOM_ARG,
            DIM_ARG,
            NO_COMP
        });
        sdoFuncMap.put(SDO_CENTROID, CENTROID_OP);
        argPositions.put(SDO_CENTROID, new int[] {
            GEOM_ARG,
            -1,
            -1
        });
        argTypes.put(SDO_CENTROID, new int[] {
            GEOM_ARG,
            DIM_ARG,
            NO_COMP
        });

        idxArgCol.put(SDO_LENGTH, 0);
        // Both forms emit SDO_GEOM.SDO_LENGTH(G, dim, P), with P taken verbatim from argument 1.
        totalArgs.put(SDO_LENGTH, 2);
        idxSdoFuncMap.put(SDO_LENGTH, LENGTH_OP);
        idxArgPositions.put(SDO_LENGTH, new int[] {
            GEOM_ARG,
            -1,
            1,
            -1
        });
        idxArgTypes.put(SDO_LENGTH, new int[] {
            GEOM_ARG,
            DIM_ARG,
            VERBATIM_PARAMS_ARG,
            NO_COMP
        });
        sdoFuncMap.put(SDO_LENGTH, LENGTH_OP);
        argPositions.put(SDO_LENGTH, new int[] {
            GEOM_ARG,
            -1,
            1,
            -1
        });
        argTypes.put(SDO_LENGTH, new int[] {
            GEOM_ARG,
            DIM_ARG,
            VERBATIM_PARAMS_ARG,
            NO_COMP
        });

        idxArgCol.put(SDO_MAX_MBR, 0);
        // Argument 1 is a numeric ordinate index written through genNumericArg.
        totalArgs.put(SDO_MAX_MBR, 2);
        idxSdoFuncMap.put(SDO_MAX_MBR, MAX_MBR_OP);
        idxArgPositions.put(SDO_MAX_MBR, new int[] {
            GEOM_ARG,
            -1,
            1,
            -1
        });
        idxArgTypes.put(SDO_MAX_MBR, new int[] {
            GEOM_ARG,
            DIM_ARG,
            NUMERIC_ARG,
            NO_COMP
        });
        sdoFuncMap.put(SDO_MAX_MBR, MAX_MBR_OP);
        argPositions.put(SDO_MAX_MBR, new int[] {
            GEOM_ARG,
            -1,
            1,
            -1
        });
        argTypes.put(SDO_MAX_MBR, new int[] {
            GEOM_ARG,
            DIM_ARG,
            NUMERIC_ARG,
            NO_COMP
        });

        idxArgCol.put(SDO_MIN_MBR, 0);
        totalArgs.put(SDO_MIN_MBR, 2);
        idxSdoFuncMap.put(SDO_MIN_MBR, MIN_MBR_OP);
        idxArgPositions.put(SDO_MIN_MBR, new int[] {
            GEOM_ARG,
            -1,
            1,
            -1
        });
        idxArgTypes.put(SDO_MIN_MBR, new int[] {
            GEOM_ARG,
            DIM_ARG,
            NUMERIC_ARG,
            NO_COMP
        });
        sdoFuncMap.put(SDO_MIN_MBR, MIN_MBR_OP);
        argPositions.put(SDO_MIN_MBR, new int[] {
            GEOM_ARG,
            -1,
            1,
            -1
        });
        argTypes.put(SDO_MIN_MBR, new int[] {
            GEOM_ARG,
            DIM_ARG,
            NUMERIC_ARG,
            NO_COMP
        });

        idxArgCol.put(SDO_GET_SRID, 0);
        // Writes the geometry alone to SDO_RDF.GETV$GEOSRID_SDO.
        totalArgs.put(SDO_GET_SRID, 1);
        idxSdoFuncMap.put(SDO_GET_SRID, SDO_SRID_OP);
        idxArgPositions.put(SDO_GET_SRID, new int[] {
            GEOM_ARG,
            -1
        });
        idxArgTypes.put(SDO_GET_SRID, new int[] {
            GEOM_ARG,
            NO_COMP
        });
        sdoFuncMap.put(SDO_GET_SRID, SDO_SRID_OP);
        argPositions.put(SDO_GET_SRID, new int[] {
            GEOM_ARG,
            -1
        });
        argTypes.put(SDO_GET_SRID, new int[] {
            GEOM_ARG,
            NO_COMP
        });

        idxArgCol.put(SDO_DISTANCE, 0);
        // Unlike the OGC distance, argument 2 goes in verbatim rather than being converted from a
        // unit URI.
        totalArgs.put(SDO_DISTANCE, 3);
        idxSdoFuncMap.put(SDO_DISTANCE, DIST_OP);
        idxArgPositions.put(SDO_DISTANCE, new int[] {
            GEOM_ARG,
            -1,
            1,
            -1,
            2,
            -1
        });
        idxArgTypes.put(SDO_DISTANCE, new int[] {
            GEOM_ARG,
            DIM_ARG,
            GEOM_ARG,
            DIM_ARG,
            VERBATIM_PARAMS_ARG,
            NO_COMP
        });
        sdoFuncMap.put(SDO_DISTANCE, DIST_OP);
        argPositions.put(SDO_DISTANCE, new int[] {
            GEOM_ARG,
            -1,
            1,
            -1,
            2,
            -1
        });
        argTypes.put(SDO_DISTANCE, new int[] {
            GEOM_ARG,
            DIM_ARG,
            GEOM_ARG,
            DIM_ARG,
            VERBATIM_PARAMS_ARG,
            NO_COMP
        });

        idxArgCol.put(SDO_BUFFER, 0);
        // Radius from argument 1 through genNumericArg, parameter string verbatim from argument 2.
        totalArgs.put(SDO_BUFFER, 3);
        idxSdoFuncMap.put(SDO_BUFFER, BUFFER_OP);
        idxArgPositions.put(SDO_BUFFER, new int[] {
            GEOM_ARG,
            -1,
            1,
            2,
            -1
        });
        idxArgTypes.put(SDO_BUFFER, new int[] {
            GEOM_ARG,
            DIM_ARG,
            NUMERIC_ARG,
            VERBATIM_PARAMS_ARG,
            NO_COMP
        });
        sdoFuncMap.put(SDO_BUFFER, BUFFER_OP);
        argPositions.put(SDO_BUFFER, new int[] {
            GEOM_ARG,
            -1,
            1,
            2,
            -1
        });
        argTypes.put(SDO_BUFFER, new int[] {
            GEOM_ARG,
            DIM_ARG,
            NUMERIC_ARG,
            VERBATIM_PARAMS_ARG,
            NO_COMP
        });

        idxArgCol.put(SDO_MBR, 0);
        // Both forms emit SDO_GEOM.SDO_MBR(G, dim).
        totalArgs.put(SDO_MBR, 1);
        idxSdoFuncMap.put(SDO_MBR, ENVELOPE_OP);
        idxArgPositions.put(SDO_MBR, new int[] {
            GEOM_ARG,
            -1
        });
        idxArgTypes.put(SDO_MBR, new int[] {
            GEOM_ARG,
            DIM_ARG,
            NO_COMP
        });
        sdoFuncMap.put(SDO_MBR, ENVELOPE_OP);
        argPositions.put(SDO_MBR, new int[] {
            GEOM_ARG,
            -1
        });
        argTypes.put(SDO_MBR, new int[] {
            GEOM_ARG,
            DIM_ARG,
            NO_COMP
        });

        idxArgCol.put(SDO_CONVEX_HULL, 0);
        // Both forms emit SDO_GEOM.SDO_CONVEXHULL(G, dim).
        totalArgs.put(SDO_CONVEX_HULL, 1);
        idxSdoFuncMap.put(SDO_CONVEX_HULL, CONVEX_HULL_OP);
        idxArgPositions.put(SDO_CONVEX_HULL, new int[] {
            GEOM_ARG,
            -1,
            -1
        });
        idxArgTypes.put(SDO_CONVEX_HULL, new int[] {
            GEOM_ARG,
            DIM_ARG,
            NO_COMP
        });
        sdoFuncMap.put(SDO_CONVEX_HULL, CONVEX_HULL_OP);
        argPositions.put(SDO_CONVEX_HULL, new int[] {
            GEOM_ARG,
            -1,
            -1
        });
        argTypes.put(SDO_CONVEX_HULL, new int[] {
            GEOM_ARG,
            DIM_ARG,
            NO_COMP
        });

        idxArgCol.put(SDO_DIFFERENCE, 0);
        // The Oracle set operations repeat the OGC two-geometry layouts with the same SDO_GEOM
        // functions.
        totalArgs.put(SDO_DIFFERENCE, 2);
        idxSdoFuncMap.put(SDO_DIFFERENCE, DIFF_OP);
        idxArgPositions.put(SDO_DIFFERENCE, new int[] {
            GEOM_ARG,
            -1,
            1,
            -1,
            -1
        });
        idxArgTypes.put(SDO_DIFFERENCE, new int[] {
            GEOM_ARG,
            DIM_ARG,
            GEOM_ARG,
            DIM_ARG,
            NO_COMP
        });
        sdoFuncMap.put(SDO_DIFFERENCE, DIFF_OP);
        argPositions.put(SDO_DIFFERENCE, new int[] {
            GEOM_ARG,
            -1,
            1,
            -1,
            -1
        });
        argTypes.put(SDO_DIFFERENCE, new int[] {
            GEOM_ARG,
            DIM_ARG,
            GEOM_ARG,
            DIM_ARG,
            NO_COMP
        });

        idxArgCol.put(SDO_XOR, 0);
        totalArgs.put(SDO_XOR, 2);
        idxSdoFuncMap.put(SDO_XOR, SYM_DIFF_OP);
        idxArgPositions.put(SDO_XOR, new int[] {
            GEOM_ARG,
            -1,
            1,
            -1,
            -1
        });
        idxArgTypes.put(SDO_XOR, new int[] {
            GEOM_ARG,
            DIM_ARG,
            GEOM_ARG,
            DIM_ARG,
            NO_COMP
        });
        sdoFuncMap.put(SDO_XOR, SYM_DIFF_OP);
        argPositions.put(SDO_XOR, new int[] {
            GEOM_ARG,
            -1,
            1,
            -1,
            -1
        });
        argTypes.put(SDO_XOR, new int[] {
            GEOM_ARG,
            DIM_ARG,
            GEOM_ARG,
            DIM_ARG,
            NO_COMP
        });

        idxArgCol.put(SDO_UNION, 0);
        totalArgs.put(SDO_UNION, 2);
        idxSdoFuncMap.put(SDO_UNION, UNION_OP);
        idxArgPositions.put(SDO_UNION, new int[] {
            GEOM_ARG,
            -1,
            1,
            -1,
            -1
        });
        idxArgTypes.put(SDO_UNION, new int[] {
            GEOM_ARG,
            DIM_ARG,
            GEOM_ARG,
            DIM_ARG,
            NO_COMP
        });
        sdoFuncMap.put(SDO_UNION, UNION_OP);
        argPositions.put(SDO_UNION, new int[] {
            GEOM_ARG,
            -1,
            1,
            -1,
            -1
        });
        argTypes.put(SDO_UNION, new int[] {
            GEOM_ARG,
            DIM_ARG,
            GEOM_ARG,
            DIM_ARG,
            NO_COMP
        });

        idxArgCol.put(SDO_INTERSECTION, 0);
        totalArgs.put(SDO_INTERSECTION, 2);
        idxSdoFuncMap.put(SDO_INTERSECTION, INTERSECTION_OP);
        idxArgPositions.put(SDO_INTERSECTION, new int[] {
            GEOM_ARG,
            -1,
            1,
            -1,
            -1
        });
        idxArgTypes.put(SDO_INTERSECTION, new int[] {
            GEOM_ARG,
            DIM_ARG,
            GEOM_ARG,
            DIM_ARG,
            NO_COMP
        });
        sdoFuncMap.put(SDO_INTERSECTION, INTERSECTION_OP);
        argPositions.put(SDO_INTERSECTION, new int[] {
            GEOM_ARG,
            -1,
            1,
            -1,
            -1
        });
        argTypes.put(SDO_INTERSECTION, new int[] {
            GEOM_ARG,
            DIM_ARG,
            GEOM_ARG,
            DIM_ARG,
            NO_COMP
        });

        idxArgCol.put(SDO_AGGR_CENTROID, 0);
        // Wrapped as SDOAGGRTYPE(G,tol), matching the OGC aggCentroid.
        totalArgs.put(SDO_AGGR_CENTROID, 1);
        idxSdoFuncMap.put(SDO_AGGR_CENTROID, AGG_CENTROID_OP);
        idxArgPositions.put(SDO_AGGR_CENTROID, new int[] {
            GEOM_ARG,
            -1
        });
        idxArgTypes.put(SDO_AGGR_CENTROID, new int[] {
            AGG_GEOM_ARG,
            NO_COMP
        });
        sdoFuncMap.put(SDO_AGGR_CENTROID, AGG_CENTROID_OP);
        argPositions.put(SDO_AGGR_CENTROID, new int[] {
            GEOM_ARG,
            -1
        });
        argTypes.put(SDO_AGGR_CENTROID, new int[] {
            AGG_GEOM_ARG,
            NO_COMP
        });

        idxArgCol.put(SDO_AGGR_CONCAT_LINES, 0);
        // Uses GEOM_ARG, so SDO_AGGR_CONCAT_LINES receives the bare geometry with no tolerance
        // wrapper.
        totalArgs.put(SDO_AGGR_CONCAT_LINES, 1);
        idxSdoFuncMap.put(SDO_AGGR_CONCAT_LINES, AGG_CONCAT_LINES_OP);
        idxArgPositions.put(SDO_AGGR_CONCAT_LINES, new int[] {
            GEOM_ARG,
            -1
        });
        idxArgTypes.put(SDO_AGGR_CONCAT_LINES, new int[] {
            GEOM_ARG,
            NO_COMP
        });
        sdoFuncMap.put(SDO_AGGR_CONCAT_LINES, AGG_CONCAT_LINES_OP);
        argPositions.put(SDO_AGGR_CONCAT_LINES, new int[] {
            GEOM_ARG,
            -1
        });
        argTypes.put(SDO_AGGR_CONCAT_LINES, new int[] {
            GEOM_ARG,
            NO_COMP
        });

        idxArgCol.put(SDO_AGGR_CONVEXHULL, 0);
        totalArgs.put(SDO_AGGR_CONVEXHULL, 1);
        idxSdoFuncMap.put(SDO_AGGR_CONVEXHULL, AGG_CONVEXHULL_OP);
        idxArgPositions.put(SDO_AGGR_CONVEXHULL, new int[] {
            GEOM_ARG,
            -1
        });
        idxArgTypes.put(SDO_AGGR_CONVEXHULL, new int[] {
            AGG_GEOM_ARG,
            NO_COMP
        });
        sdoFuncMap.put(SDO_AGGR_CONVEXHULL, AGG_CONVEXHULL_OP);
        argPositions.put(SDO_AGGR_CONVEXHULL, new int[] {
            GEOM_ARG,
            -1
        });
        argTypes.put(SDO_AGGR_CONVEXHULL, new int[] {
            AGG_GEOM_ARG,
            NO_COMP
        });

        idxArgCol.put(SDO_AGGR_MBR, 0);
        // Also unwrapped, like the OGC aggBoundingBox.
        totalArgs.put(SDO_AGGR_MBR, 1);
        idxSdoFuncMap.put(SDO_AGGR_MBR, AGG_MBR_OP);
        idxArgPositions.put(SDO_AGGR_MBR, new int[] {
            GEOM_ARG,
            -1
        });
        idxArgTypes.put(SDO_AGGR_MBR, new int[] {
            GEOM_ARG,
            NO_COMP
        });
        sdoFuncMap.put(SDO_AGGR_MBR, AGG_MBR_OP);
        argPositions.put(SDO_AGGR_MBR, new int[] {
            GEOM_ARG,
            -1
        });
        argTypes.put(SDO_AGGR_MBR, new int[] {
            GEOM_ARG,
            NO_COMP
        });

        idxArgCol.put(SDO_AGGR_UNION, 0);
        // Wrapped as SDOAGGRTYPE(G,tol) for SDO_AGGR_UNION.
        totalArgs.put(SDO_AGGR_UNION, 1);
        idxSdoFuncMap.put(SDO_AGGR_UNION, AGG_UNION_OP);
        idxArgPositions.put(SDO_AGGR_UNION, new int[] {
            GEOM_ARG,
            -1
        });
        idxArgTypes.put(SDO_AGGR_UNION, new int[] {
            AGG_GEOM_ARG,
            NO_COMP
        });
        sdoFuncMap.put(SDO_AGGR_UNION, AGG_UNION_OP);
        argPositions.put(SDO_AGGR_UNION, new int[] {
            GEOM_ARG,
            -1
        });
        argTypes.put(SDO_AGGR_UNION, new int[] {
            AGG_GEOM_ARG,
            NO_COMP
        });
    }

    /**
     * Shared generation context supplying dimension, tolerance, SRID, the R2R flags, storage form,
     * database version, network names and the value-table prefix.
     */
    private SQLGenContext ctx;
    /**
     * When true, canUseIdx never chooses the index form, though the R2R bit still forces it.
     */
    private boolean strictOGC;

    public SpatialFilterHandler(SQLGenContext ctx, boolean strictOGC) {
        this.ctx = ctx;
        this.strictOGC = strictOGC;
    }

    /**
     * Entry point required by FilterFuncHandler; args holds one string row per function argument
     * in call order, and ctxt is the option text of the filter.
     */
    @Override
    public String genSQL(List<String[]> args, String uri, String ctxt)
            throws RDFException {
        return getFuncSQL(args, uri, ctxt);
    }

    /**
     * Builds the SQL in a fixed order. It checks the join guard, confirms the URI is registered,
     * picks the form, checks the argument count, and then either formats a property template or
     * writes the function call, its comparison and the join wrapper.
     */
    private String getFuncSQL(List<String[]> args, String uri, String ctxt)
            throws RDFException {
        String sql = "";
        String errMsg = null;

        // Only the two join functions get an error message here, and they proceed only when the
        // context confirms the secondary extraction.
        if (uri.equals(SDO_JOIN)) {
            errMsg = SDO_JOIN_LOCAL_MSG;
        } else if (uri.equals(SDO_DIST_JOIN)) {
            errMsg = SDO_DIST_JOIN_LOCAL_MSG;
        }

        if (errMsg != null) {
            String val =
                    QueryUtils.extractPlainOption(ctxt, "SECONDARY_EXTRACTED");

            if (val == null || !val.equals("TRUE")) {
                throw new RDFException(errMsg);
            }
        }

        // k walks the argument layout, idx walks the constant arguments
        int k = 0;
        int idx = 0;
        // Absence from idxArgCol is the single test for an unknown function.
        Integer idxColIdx = idxArgCol.get(uri);

        if (idxColIdx == null) {
            throw new RDFException(UNSUP_FUNC_MSG + uri);
        }

        // With a local variable at the indexed position and strict OGC off, the index layout is
        // used, e.g. sfIntersects on ?g becomes SDO_RELATE(...) = 'TRUE'.
        boolean hasConstPat = canUseIdx(args, idxColIdx);

        // The R2R flag always selects the indexed form
        if ((ctx.R2RFlags & 8L) > 0L) {
            hasConstPat = true;
        }

        Integer totArgs;
        String sdoGeomExpr = sdoGeomExprMap.get(uri);
        Integer sdoGeomExprArgCnt = sdoGeomExprArgCntMap.get(uri);
        String sdoFuncName;
        int[] argPos;
        int[] argTypeCodes;
        int[] paramPos;
        int[] paramArgs;
        String[] constargs;
        String compConst;

        // The index branch does no null check, because every URI either has an index function or a
        // property template.
        if (hasConstPat) {
            sdoFuncName = idxSdoFuncMap.get(uri);
            argPos = idxArgPositions.get(uri);
            argTypeCodes = idxArgTypes.get(uri);
            paramPos = idxParamStringPos.get(uri);
            paramArgs = idxParamStringArgs.get(uri);
            constargs = idxConstArgs.get(uri);
            compConst = idxCompConsts.get(uri);
        } else {
            sdoFuncName = sdoFuncMap.get(uri);
            argPos = argPositions.get(uri);
            argTypeCodes = argTypes.get(uri);
            paramPos = paramStringPos.get(uri);
            paramArgs = paramStringArgs.get(uri);
            constargs = constArgs.get(uri);
            compConst = compConsts.get(uri);

            // A function with neither a functional layout nor a template cannot run on a non-local
            // argument, so the error names the position that had to be local.
            if (sdoFuncName == null && sdoGeomExpr == null) {
                throw new RDFException(INVALID_INVOKE_MSG + uri +
                        LOCAL_VAR_MSG + idxColIdx);
            }
        }

        totArgs = totalArgs.get(uri);

        // Counts exactly: a call with an optional argument left out or one extra is rejected here,
        // before any SQL is built.
        if (args.size() != totArgs.intValue()) {
            throw new RDFException(INVALID_INVOKE_MSG + uri + NUM_ARG_MSG);
        }

        // Property templates need only the first argument and ignore the layouts.
        if (sdoGeomExpr != null) {
            sql = "";
            String geomCol = null;

            try {
                geomCol = buildGeometryStr(args.get(0)); 

            } catch (SpatialArgException e) {
                throw new RDFException(INVALID_INVOKE_MSG + uri + " -- " +
                        e.getMessage() + " at position " + 0);
            }

            // Every marker gets the same geometry text, so a two-marker template such as isEmpty
            // on G becomes NVL2(G, COALESCE(G.SDO_GTYPE, 0), NULL) = 0.
            String[] exprArgs = new String[sdoGeomExprArgCnt];

            for (int i = 0; i < sdoGeomExprArgCnt; i++) {
                exprArgs[i] = geomCol;
            }

            sql = String.format(sdoGeomExpr, (Object[]) exprArgs);

        } else if (sdoFuncName != null) {

            // Function path: writes the name and opening paren, then one item per kind code except
            // the last, which is the comparison.
            sql = sql + sdoFuncName + "(";

            for (k = 0; k < argTypeCodes.length - 1; k++) {
                try {
                    int type = argTypeCodes[k];

                    // The separator is written before each item after the first, which is why
                    // CLOSE_PAREN_ARG must trim it.
                    if (k > 0) {
                        // Now write a comma separator to the next arg
                        sql += ", ";
                    }

                    switch (type) {
                        case GEOM_ARG:
                            // argPos[k] picks the query argument; the RELATION_ARG and DIM_ARG
                            // values in position arrays act here as indexes 1 and 2.
                            sql += buildGeometryStr(args.get(argPos[k]));
                            break;

                        case RELATION_ARG:
                            sql += genSDOGeomRelateCase(args.get(argPos[k]));
                            break;

                        case DIM_ARG:
                            // With bit 8 of the R2R flags set, each argument row carries its own
                            // dimension. A -1 position borrows the row of the previous slot, which
                            // is normally the geometry just written.
                            if ((ctx.R2RFlags & 8L) > 0L) {
                                // take the dimension from the argument row
                                String[] dimArg;

                                if (argPos[k] == -1) {
                                    dimArg = args.get(argPos[k - 1]);
                                } else {
                                    dimArg = args.get(argPos[k]);
                                }

                                // Row slot 9 is written unquoted.
                                sql += dimArg[9];
                                break;
                            }

                            // Without the R2R bit, every dimension slot writes the same context
                            // value.
                            sql += ctx.geoDimension;
                            break;

                        case TOL_ARG:
                            // Tolerance is a single context value shared by every tolerance slot.
                            sql += ctx.geoTolerance;
                            break;

                        case PARAMS_ARG:
                            // Concatenates each parameter as SQL string pieces; for the Oracle
                            // withinDistance this gives 'distance='||D || ' ' || 'unit='||U.
                            String params = "";

                            for (int pi = 0; pi < paramArgs.length; pi++) {
                                try {
                                    int subType = paramArgs[pi];

                                    if (pi > 0) {
                                        params += " || ' ' || ";
                                    }

                                    switch (subType) {
                                        case MATRIX_PARAM:
                                            params +=
                                                    genSDORelateMatrix(
                                                            args.get(paramPos[pi]),
                                                            true);
                                            break;

                                        case NO_MASK_MATRIX_PARAM:
                                            params +=
                                                    genSDORelateMatrix(
                                                            args.get(paramPos[pi]),
                                                            false);
                                            break;

                                        case DIST_PARAM:
                                            params +=
                                                    genDistParam(args.get(paramPos[pi]));
                                            break;

                                        case UNIT_PARAM:
                                            params +=
                                                    genUnitParam(args.get(paramPos[pi]));
                                            break;

                                        case OGC_UNIT_PARAM:
                                            params +=
                                                    genOGCUnitParam(args.get(paramPos[pi]));
                                            break;

                                        default:
                                            break;
                                    }
                                } catch (SpatialArgException e) {
                                    // The reported position is the source argument index of the
                                    // failing parameter.
                                    throw new RDFException(INVALID_INVOKE_MSG + uri + " -- " +
                                            e.getMessage() + " at position " + paramPos[pi]);
                                }
                            }

                            sql += params;
                            break;

                        case VERBATIM_PARAMS_ARG:
                            sql += genVerbatimParams(args.get(argPos[k]));
                            break;

                        case NUMERIC_ARG:
                            sql += genNumericArg(args.get(argPos[k]));
                            break;

                        case VERBATIM_CONST_ARG:
                            // Constants are quoted but not escaped, so the layout tables must hold
                            // plain text; idx advances so the next constant slot gets the next
                            // entry.
                            sql += "'" + constargs[idx++] + "'";
                            break;

                        case TABLE_ARG:

                            // Both SDO_JOIN table slots write the same quoted value table name,
                            // built from the context prefix.
                            try {
                                // Value table name
                                sql += QueryUtils.enquoteLiteral(ctx.clnPfxForRdfObjName + "RDF_VALUE$");
                            } catch (SQLException e) {
                                throw new RDFException(e.getMessage(), e);
                            }
                            break;

                        case GENERIC_GEOM_ARG:

                            try {
                                // The generic geometry expression is written as a quoted string,
                                // so SDO_JOIN receives the column expression as text.
                                sql += QueryUtils.enquoteLiteral(buildGenericGeomStr(args.get(argPos[k])));
                            } catch (SQLException e) {
                                throw new RDFException(e.getMessage(), e);
                            }
                            break;

                        case AGG_GEOM_ARG:
                            // Wraps the geometry with the context tolerance for the aggregate
                            // functions.
                            sql += buildAggregateStr(args.get(argPos[k]));
                            break;

                        case NET_OWN_ARG:

                            try {
                                // The network owner is passed only when it is set and is not
                                // "\"MDSYS\"" with its inner quotes; otherwise the SQL literal
                                // null is written.
                                sql +=
                                        "p_network_owner=>" +
                                                ((ctx.clnNetworkOwner != null &&
                                                        !ctx.clnNetworkOwner.equals(
                                                                "\"MDSYS\""))
                                                        ? QueryUtils.enquoteLiteral(ctx.clnNetworkOwner)
                                                        : "null");
                            } catch (SQLException e) {
                                throw new RDFException(e.getMessage(), e);
                            }
                            break;

                        case NET_NAME_ARG:

                            try {
                                // An empty or null network name becomes the SQL literal null.
                                sql +=
                                        "p_network_name=>" +
                                                ((ctx.clnNetworkName != null &&
                                                        ctx.clnNetworkName.length() != 0)
                                                        ? QueryUtils.enquoteLiteral(ctx.clnNetworkName)
                                                        : "null");
                            } catch (SQLException e) {
                                throw new RDFException(e.getMessage(), e);
                            }
                            break;

                        case VERBATIM_CONST_INT_ARG:
                            // Parsing makes sure only an integer reaches the SQL unquoted; a
                            // non-numeric constant would throw NumberFormatException.
                            sql += Integer.parseInt(constargs[idx++]);
                            break;

                        case SRID_URI_ARG:
                            // Writes the SRID as a bare integer.
                            sql += extractSridFromUri(args.get(argPos[k]));
                            break;

                        case CLOSE_PAREN_ARG:

                            // Ensure that no trailing comma is output.
                            if (k > 0) {
                                // Removes the ", " written just before this slot in the same pass,
                                // so the closing paren directly follows the previous argument.
                                sql = sql.substring(0, sql.length() - 2);
                            }

                            sql += ")";
                            break;

                        case ESC_AND_VNAME_ARG:
                            // Named-parameter options for the literal conversion functions.
                            sql += "options=>'" + genEscAndVnameStr() + "'";
                            break;

                        default:
                            break;
                    }

                } catch (SpatialArgException e) {
                    throw new RDFException(INVALID_INVOKE_MSG + uri + " -- " + e.getMessage() +
                            " at position " + argPos[k]);
                }
            }

            // Closes the outer call; the comparison follows outside the parens.
            sql += ")";

            // The last kind code selects the comparison; its position entry, when one exists,
            // points at the argument it uses.
            int typeIdx = argTypeCodes.length - 1;
            int type = argTypeCodes[typeIdx];

            try {
                switch (type) {
                    case TRUE_COMP:
                        // Used by SDO_RELATE, SDO_WITHIN_DISTANCE and SDO_NN, whose result is
                        // compared with the text TRUE.
                        sql += " = '" + SDO_TRUE + "'";
                        break;

                    case BOOL_CASE_COMP:
                        sql +=
                                " = " + genSDORelateValCase(args.get(argPos[typeIdx]));
                        break;

                    case RELATION_COMP:
                        sql +=
                                " = " +
                                        genSDOGeomRelateCompCase(args.get(argPos[typeIdx]));
                        break;

                    case VERBATIM_PARAMS_COMP:
                        // Compares against the CASE expression built from the mask argument, so
                        // anyinteract maps to 'TRUE'.
                        sql +=
                                " = " +
                                        genSDOGeomRelateVerbatimComp(args.get(argPos[typeIdx]));
                        break;

                    case CONST_COMP:
                        // compConst comes from the form-specific map chosen above; sfDisjoint
                        // gives " = 'DISJOINT'".
                        sql += " = '" + compConst + "'";
                        break;

                    case PARAMS_COMP:
                        // Rebuilds the parameter expression on the right-hand side; for OGC relate
                        // the call's result is compared with the converted matrix itself.
                        sql += " = ";

                        for (int pi = 0; pi < paramArgs.length; pi++) {
                            try {
                                int subType = paramArgs[pi];

                                if (pi > 0) {
                                    sql += " || ' ' || ";
                                }

                                switch (subType) {
                                    case MATRIX_PARAM:
                                        sql +=
                                                genSDORelateMatrix(args.get(paramPos[pi]),
                                                        true);
                                        break;

                                    case NO_MASK_MATRIX_PARAM:
                                        sql +=
                                                genSDORelateMatrix(args.get(paramPos[pi]),
                                                        false);
                                        break;

                                    case DIST_PARAM:
                                        sql += genDistParam(args.get(paramPos[pi]));
                                        break;

                                    case UNIT_PARAM:
                                        sql += genUnitParam(args.get(paramPos[pi]));
                                        break;

                                    case OGC_UNIT_PARAM:
                                        sql += genOGCUnitParam(args.get(paramPos[pi]));
                                        break;

                                    default:
                                        break;
                                }
                            } catch (SpatialArgException e) {
                                throw new RDFException(UNSUP_FUNC_MSG + uri + " -- " + e.getMessage() +
                                        " at position " + paramPos[pi]);
                            }
                        }

                        break;

                    case FALSE_COMP:
                        // Used by the disjoint R2R index form to negate an interaction test.
                        sql += " != '" + SDO_TRUE + "'";
                        break;

                    default:
                        break;
                }
            } catch (SpatialArgException e) {
                throw new RDFException(INVALID_INVOKE_MSG + uri + " -- " + e.getMessage() +
                        " at position " + argPos[typeIdx]);
            }

            // SDO_JOIN returns ROWID pairs, so the join is tested
            // against them.
            if ((uri.equals(SDO_JOIN) || uri.equals(SDO_DIST_JOIN))) {
                // Needs both of the first two arguments to be local variables, giving
                // (a.ROWID,b.ROWID) IN (SELECT ROWID1, ROWID2 FROM(TABLE(SDO_JOIN(...)))).
                try {
                    // To call a table function inside an IN comparison, use a sub-select
                    sql = buildRowIdPair(args.get(0), args.get(1)) +
                            " IN (SELECT ROWID1, ROWID2 FROM(TABLE(" + sql + ")))";
                } catch (SpatialArgException e) {
                    throw new RDFException(INVALID_INVOKE_MSG + uri + " " + e.getMessage());
                }
            }
        }

        return sql;
    }

    /**
     * Checks whether the indexed form can be used, that is whether the
     * argument at the given position is a local variable and strict OGC
     * mode is off.
     */
    private boolean canUseIdx(List<String[]> args, Integer gc) {

        // args.get(gc) throws when the list is shorter than gc, and slot 7 must be numeric or
        // parseInt throws; the static block sets gc to 0 for every function.
        boolean useIdx = false;

        // Term kind 4 is a variable
        if (Integer.parseInt(args.get(gc)[7]) == 4 &&
                args.get(gc)[8].equals("LOCAL_VAR")) {

            if (!strictOGC) {
                useIdx = true;
            }
        }

        return useIdx;
    }

    /**
     * Returns SQL for one geometry argument: variables and the other accepted term kinds become a
     * column expression or a geometry function call, kind 25 uses slot 8 as given, and any other
     * kind raises the geometry-expected message.
     */
    private String buildGeometryStr(String[] arg)
            throws SpatialArgException {

        String sdoColExpr = "";

        int constType = Integer.parseInt(arg[7]);

        if (constType == 4 || constType == 22 ||
            constType == 21 || constType == 24 ||
            constType == 23 || constType == 33 ||
            constType == 32 || constType == 35 ||
            constType == 34 || constType == 27) {

            // Yields the function call unless the argument is a local variable with either the
            // materialized index or the R2R bit in effect. In those two cases slot 2 is used
            // directly, or with its VNAME_PREFIX column swapped for GEOM.
            if (!ctx.matSpaIdx &&
                ((ctx.R2RFlags & 8L) <= 0) ||
                (constType != 4) || !arg[8].equals("LOCAL_VAR")) {
                sdoColExpr =
                        buildGetVDolGeomCall(arg[1],
                                arg[2],
                                arg[3],
                                arg[4],
                                arg[5],
                                arg[6],
                                ctx.srid,
                                getGeomUnescapeArg()
                                );
            } else if ((ctx.R2RFlags & 8L) > 0) {
                // Under the R2R bit a local variable's slot 2 is used as it stands.
                sdoColExpr = arg[2];
            } else {
                // Substitute the materialized GEOM column directly.
                sdoColExpr =
                        arg[2].replace(".VNAME_PREFIX", "." + GEOM_COL);
            }

        } else if (constType == 25) {
            sdoColExpr = arg[8];
        } else {
            throw new SpatialArgException(VAR_GEOM_MSG);
        }

        return sdoColExpr;
    }
    
    /**
     * For SDO_JOIN only a variable kind is accepted, and its row content is not used: the result
     * is a generic geometry expression over unqualified value columns.
     */
    private String buildGenericGeomStr(String[] arg)
            throws SpatialArgException {

        String sdoColExpr = "";

        int constType = Integer.parseInt(arg[7]);

        if (constType == 4) {
            sdoColExpr = buildGeomColExpr();
        } else {
            throw new SpatialArgException(LOCAL_VAR_MSG);
        }

        return sdoColExpr;
    }

    /**
     * The column names are written unqualified, as SDO_JOIN evaluates the expression against the
     * value table it is given.
     */
    private String buildGeomColExpr() {

        String sdoColExpr;

        if (!ctx.matSpaIdx) {
            sdoColExpr =
                    buildGetVDolGeomCall("VALUE_TYPE",
                            "VNAME_PREFIX",
                            "VNAME_SUFFIX",
                            "LITERAL_TYPE",
                            "LANGUAGE_TYPE",
                            "LONG_VALUE",
                            ctx.srid,
                            getGeomUnescapeArg()
                            );
        } else {
            sdoColExpr = GEOM_COL;
        }
        return sdoColExpr;
    }

    /**
     * Writes the six column arguments in order, then ctx.srid, then the unescape flag when the
     * database is 21c-compatible, e.g. GETV$GEOMETRYVAL(a,b,c,d,e,f,8307,1).
     */
    private String buildGetVDolGeomCall(String valueType, String vnamePrefix,
            String vnameSuffix, String litType, String litLang,
            String longValue, long srid, String unescape) {

        String args = "";

        // Older databases get the seven-argument call without the unescape flag.
        if (ctx.dbVersion.isCompatible(OracleDatabaseVersion.V_21c)) {
            args = "," + unescape;
        }

        return VDOL_GEOM_FUNC + "(" + valueType + "," + vnamePrefix + "," +
                vnameSuffix + "," + litType +
                "," + litLang + "," + longValue + "," + ctx.srid + args +  ")";
    }

    /**
     * "0" for the UNESC storage form, "1" for every other form.
     */
    private String getGeomUnescapeArg() {
        return ctx.networkStorageForm.equals("UNESC") ? "0" : "1";
    }

    /**
     * Both arguments must be local variables; each slot 2 has its VNAME_PREFIX column replaced by
     * ROWID, e.g. "(A.ROWID,B.ROWID)".
     */
    private String buildRowIdPair(String[] arg1, String[] arg2)
            throws SpatialArgException {
        String sdoColExpr = "";

        if (Integer.parseInt(arg1[7]) != 4 ||
            !arg1[8].equals("LOCAL_VAR")) {
            throw new SpatialArgException(LOCAL_VAR_MSG + "0");
        }

        if (Integer.parseInt(arg2[7]) != 4 ||
            !arg2[8].equals("LOCAL_VAR")) {
            throw new SpatialArgException(LOCAL_VAR_MSG + "1");
        }

        sdoColExpr =
                "(" + arg1[2].replace(".VNAME_PREFIX", ".ROWID") + "," +
                        arg2[2].replace(".VNAME_PREFIX", ".ROWID") + ")";
        return sdoColExpr;
    }

    /**
     * Pairs the geometry with the context tolerance as SDOAGGRTYPE(G,tol), the input form the
     * aggregate layouts expect.
     */
    private String buildAggregateStr(String[] arg)
            throws SpatialArgException {

        String sdoColExpr = "SDOAGGRTYPE(" + buildGeometryStr(arg) + "," +
                                            ctx.geoTolerance + ")";

        return sdoColExpr;
    }

    private String genSDORelateValCase(String[] s) throws SpatialArgException {

        String sql = "";

        return sql;
    }

    /**
     * Converts a 9-intersection matrix string such as 'TTTTTTTTT' into its
     * 1/0 form, optionally prefixed with 'mask='.
     */
    private String genSDORelateMatrix(String[] s, boolean quote)
            throws SpatialArgException {
        String sql = "";

        int subType = Integer.parseInt(s[7]);

        if (subType == 8 ||
                subType == 20 ||
                subType == 11 ||
                subType == 4) {

            String path = "";

            if (quote) {
                path = "'mask=' || ";
            }

            // The conversion runs in SQL on the argument text, so 'tfT' becomes '101', prefixed
            // with 'mask=' || when quote is true.
            path = path + "REPLACE(REPLACE(UPPER(" +
                    s[0] + "),'T','1'),'F','0')";

            sql = path;

        } else {
            throw new SpatialArgException(STRING_MSG);
        }

        return sql;
    }
    
    private String genSDOGeomRelateCase(String[] s) throws SpatialArgException {
        String sql = "";

        return sql;
    }

    private String genSDOGeomRelateCompCase(String[] s)
            throws SpatialArgException {

        String sql = "";

        return sql;
    }

    /**
     * Rewrites the mask for comparison with the function result: CASE UPPER(m) WHEN 'ANYINTERACT'
     * THEN 'TRUE' ELSE UPPER(m) END, so 'touch' compares as 'TOUCH'.
     */
    private String genSDOGeomRelateVerbatimComp(String[] s)
            throws SpatialArgException {

        String sql = "";

        int subType = Integer.parseInt(s[7]);

        // 'ANYINTERACT' is compared as 'TRUE'
        if (subType == 8 ||
                subType == 11 ||
                subType == 20) {

            sql =
                    "CASE (UPPER(" + s[0] + "))\n" +
                            "WHEN '" + SDO_ANYINTERACT + "' THEN '" +
                            SDO_TRUE + "'\n" + "ELSE UPPER(" + s[0] + ")\n" +
                            "END";

        } else {
            throw new SpatialArgException(STRING_MSG);
        }

        return sql;
    }

    /**
     * Accepts kinds 3, 29, 12 and 4 and writes 'distance='||s[2]; any other kind raises the
     * numeric-expected message.
     */
    private String genDistParam(String[] s) throws SpatialArgException {

        String sql = "";

        int subType = Integer.parseInt(s[7]);

        if (subType == 3 ||
                subType == 29 ||
                subType == 12 ||
                subType == 4) {
            sql += "'distance='||" + s[2];
        } else {
            throw new SpatialArgException(NUMERIC_MSG);
        }
        return sql;
    }

    /**
     * Constant kinds 3, 29 and 12 become to_number(s[2]); a variable (kind 4) becomes a
     * SEM_APIS.getV$NumericVal call over row slots 1 to 5.
     */
    private String genNumericArg(String[] s)
            throws SpatialArgException {

        StringBuilder sql = new StringBuilder("");

        int subType = Integer.parseInt(s[7]);

        if (subType == 3 ||
            subType == 29 ||
            subType == 12) {
            sql.append("to_number(" + s[2] + ")");
        } else if (subType == 4) {
            sql.append("SEM_APIS.getV$NumericVal(").append(s[1]);
            sql.append(", ").append(s[2]).append(", ").append(s[3]);
            sql.append(", ").append(s[4]).append(", ").append(s[5]);
            sql.append(")");
        } else {
            throw new SpatialArgException(NUMERIC_MSG);
        }

        return sql.toString();
    }

    /**
     * Writes 'unit='||s[2] for the string kinds and variables; the unit text itself is not checked
     * here.
     */
    private String genUnitParam(String[] s) throws SpatialArgException {

        String sql = "";

        int subType = Integer.parseInt(s[7]);

        if (subType == 8 ||
                subType == 20 ||
                subType == 11 ||
                subType == 4) {

            sql += "'unit='||" + s[2];

        } else {
            throw new SpatialArgException(STRING_MSG);
        }

        return sql;
    }

    /**
     * Maps a unit URI to an Oracle unit name. QUDT URIs go through the table (".../unit/KiloM"
     * gives "KM"), and Oracle uom URIs are upper-cased (".../uom/km" gives "KM"); any other URI
     * throws.
     */
    public static String uomUriToSdoUnit(String s)
            throws SpatialArgException {

        String unit = null;

        if (s.startsWith("http://qudt.org/vocab/unit/")) {
            unit = s.substring("http://qudt.org/vocab/unit/".length());
            // The lookup is case-sensitive, so ".../unit/kilom" is unrecognized.
            unit = qudtSdoTypeMap.get(unit);

            if (unit == null) {
                throw new SpatialArgException(UNREC_UNIT_MSG + s);
            }

        } else if (s.startsWith("http://xmlns.oracle.com/rdf/geo/uom/")) {
            unit = s.substring("http://xmlns.oracle.com/rdf/geo/uom/".length()).toUpperCase();
        } else {
            throw new SpatialArgException(UNREC_UNIT_MSG + s);
        }

        return unit;
    }

    private String genOGCUnitParam(String[] s) throws SpatialArgException {

        String sql = "";

        int subType = Integer.parseInt(s[7]);

        String str;
        // Put out the string arg as 'unit=TheUnit' if it is a constant URI
        if (subType == 5) {
            // A constant URI term has its first and last character dropped before mapping.
            String uri = s[0].substring(1, s[0].length() - 1);
            String unit = uomUriToSdoUnit(uri);

            try {
                // The mapped name is checked by simpleSQLName with a limit of 25 before being
                // placed inside quotes; a rejection becomes the invalid-unit message.
                str = "'unit=" + QueryUtils.simpleSQLName(unit, 25) + "'";

            } catch (SQLException sqe) {
                throw new SpatialArgException(INVALID_UNIT_MSG + uri, sqe);
            }

            sql = str;
        } else if (subType == 6 ||
                subType == 4 ||
                subType == 27 ||
                subType == 28) {

            str = s[0];

            // For a run-time URI, a SQL CASE repeats uomUriToSdoUnit. The QUDT branch cuts from
            // position 28, one past the 27-character prefix, and looks the rest up in a DECODE
            // built from the map; an unmatched URI gives 'unit=' || NULL.
            sql =
                    "'unit='||" +
                            "UPPER(" +
                            "CASE " +
                            "WHEN INSTR(" + str + ",'" + "http://xmlns.oracle.com/rdf/geo/uom/" +
                            "') = 1 THEN " + "REPLACE(" + str + "," + "'" +
                            "http://xmlns.oracle.com/rdf/geo/uom/" + "') " +
                            "WHEN INSTR(" + str + "," + "'" +
                            "http://qudt.org/vocab/unit/" + "') = 1 THEN " +
                            "DECODE(SUBSTR(" + str + "," +
                            ("http://qudt.org/vocab/unit/".length() + 1) + ")," +
                            qudtSdoTypeMap.entrySet().stream().map(
                                (e) -> {
                                    return "'" + e.getKey() + "','" +
                                    e.getValue() + "'";
                                }
                            ).collect(Collectors.joining(",")) +
                            ",NULL)" +
                            "ELSE NULL END)";

        } else {
            throw new SpatialArgException(URI_MSG);
        }

        return sql;
    }

    /**
     * Inserts s[2] into the SQL unchanged for the string kinds and variables, so the caller's SQL
     * text becomes the parameter string.
     */
    private String genVerbatimParams(String[] s) throws SpatialArgException {

        String sql = "";

        int subType = Integer.parseInt(s[7]);

        if (subType == 8 ||
                subType == 20 ||
                subType == 11 ||
                subType == 4) {
            sql += s[2];
        } else {
            throw new SpatialArgException(STRING_MSG);
        }

        return sql;
    }

    /**
     * Only constant URIs (kind 5) are accepted. CRS84 gives 8307, and the EPSG and Oracle SRID
     * prefixes give their numeric suffix, so .../EPSG/0/4326 yields 4326; an unknown prefix or a
     * non-integer suffix throws.
     */
    private int extractSridFromUri(String[] s) throws SpatialArgException {

        int srid = 0;

        int subType = Integer.parseInt(s[7]);

        // Only constant URIs are accepted
        if (subType == 5) {
            // Drops the first and last character of the term text before matching prefixes.
            String uri =
s[0].substring(1,
                s[0].length()-1);

            if (uri.equals("http://www.opengis.net/def/crs/OGC/1.3/CRS84")) {
                srid = 8307;

            } else if (uri.startsWith("http://www.opengis.net/def/crs/EPSG/0/")) {
                String v = uri.substring("http://www.opengis.net/def/crs/EPSG/0/".length());

                try {

                    srid = Integer.parseInt(v);

                } catch (NumberFormatException nfe) {
                    throw new SpatialArgException(INVALID_SRID_MSG + uri);
                }

            } else if (uri.startsWith(SDO_SRID_PREFIX)) {
                String v = uri.substring(SDO_SRID_PREFIX.length());

                try {
                    srid = Integer.parseInt(v);

                } catch (NumberFormatException nfe) {
                    throw new SpatialArgException(INVALID_SRID_MSG + uri);
                }

            } else {
                throw new SpatialArgException(UNREC_SRID_MSG + uri);
            }
        } else {
            throw new SpatialArgException(CONST_SRID_MSG);
        }

        return srid;
    }

    /**
     * Builds the options text "VNAME=T DO_ESCAPE=F" for the UNESC storage form and "VNAME=T
     * DO_ESCAPE=T" otherwise.
     */
    private String genEscAndVnameStr() {
        // Escaping is turned off for the UNESC storage form
        String opts = "VNAME=T";

        if (ctx.networkStorageForm.equals("UNESC")) {
            opts += " DO_ESCAPE=F";
        } else {
            opts += " DO_ESCAPE=T";
        }

        return opts;
    }

    /**
     * Checked exception used only inside the handler; getFuncSQL converts it to RDFException with
     * the function URI and argument position.
     */
    public static class SpatialArgException extends Exception {

        public SpatialArgException(String string) {
            super(string);
        }

        public SpatialArgException(String msg, Throwable cause) {
            super(msg, cause);
        }
    }

}
