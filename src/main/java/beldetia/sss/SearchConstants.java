package beldetia.sss;

/**
 * Constants of the search types and options, shared by the search classes and their options.
 */
public interface SearchConstants {
}
