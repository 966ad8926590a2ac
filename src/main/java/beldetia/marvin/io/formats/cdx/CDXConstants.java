package beldetia.marvin.io.formats.cdx;

/**
 * The codes of the CDX format (object tags from 0x8000, property tags below
 * it, little-endian). {@link CDXExport} implements it and writes each tag and
 * property code as a number where it is used, so no constant is named here.
 */
public interface CDXConstants {
}
