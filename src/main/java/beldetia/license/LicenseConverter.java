/*
 * Turns parsed licenses into two shared lookup tables: one maps a licensed product name to its
 * latest expiration time, and one maps a product name to the user classes allowed to use it
 * internally, each with its own expiration time. Callers pass both maps in, and convert and
 * addBuiltInLicenses store them in static fields that the private helpers write through. The
 * helpers therefore work only after one of those two entry points has set the fields. convert runs
 * a per-software routine that usually grants several related names, while addBuiltInLicenses adds
 * fixed internal grants. A repeated grant keeps the later expiration time.
 */
package beldetia.license;

import java.util.HashMap;

/**
 * This @{class}
 * <ul>
 * <li> registers internal licenses between module and product
 * <li> converts a single @{license}
 * <li> adds the built-in licenses.
 * </ul>
 *
 */
public class LicenseConverter {

	/**
	 * Software names kept as a fixed list; the dispatch in convert matches license names with
	 * exact string equality against its own literals, not against this array.
	 */
	static String[] products = { "Marvin Applets", "Marvin Beans", "Instant JChem", "Instant JChem VIZ", "JChem Base",
			"JChem Cartridge", "Standardizer", "Screen", "Reactor", "Fragmenter", "JKlustor", "Metabolizer",
			"Markush Search", "Name to Structure", "Document to Structure", "JChem for Excel", "Calculations Pack",
			"Web Services Server", "SharePoint", "Structure Checker", "3D Alignment", "3D Screen",
			"Molecular Descriptors", "ECFP/FCFP", "Registration System" };

	/**
	 * Calculator plugin names, fifteen in all. Both addCalculatorPlugins overloads walk this array
	 * in order, so a name added here is granted to every user class those overloads are called
	 * with, including the built-in sketch and view panels.
	 */
	static String[] plugins = { "Protonation Plugin Group", "Partitioning Plugin Group", "Charge Plugin Group",
			"Isomers Plugin Group", "Conformation Plugin Group", "3D Alignment", "Geometry Plugin Group",
			"Huckel Analysis Plugin", "Refractivity Plugin", "HBDA Plugin", "Markush Enumeration Plugin",
			"Structure to Name Plugin", "Structural Frameworks Plugin", "Predictor Plugin", "Free Plugin" };

	/**
	 * Product name to expiration time for general grants. The reference is replaced by the
	 * caller's map on each call to convert or addBuiltInLicenses, so writes land directly in that
	 * caller's map.
	 */
	private static HashMap<String, Long> validLicenses = null;
	/**
	 * Product name to an inner map of user-class key to expiration time. An inner map exists only
	 * once the product has had at least one internal grant, which the removal in
	 * addBuiltInLicenses depends on.
	 */
	private static HashMap<String, HashMap<String, Long>> internalLicenseUsages = null;

	/**
	 * Fully qualified class names used as user-class keys in internalLicenseUsages; some also
	 * receive grants inside the conversion routines, independent of the license's integratedWith
	 * value.
	 */
	private static final String REACTOR_CLASS = "beldetia.reaction.Reactor";
	private static final String CARTRIDGE_CLASS = "beldetia.jchem.cartridge.servlets.react.InteropReactor";
	private static final String STANDARDIZER_CLASS = "beldetia.reaction.Standardizer";
	private static final String METABOLIZER_CLASS = "beldetia.metabolizer.Metabolizer";
	private static final String SKETCH_PANEL_CLASS = "beldetia.marvin.sketch.swing.SketchPanel";
	private static final String VIEW_PANEL_CLASS = "beldetia.marvin.view.swing.ViewPanel";
	private static final String SKETCH_CANVAS_CLASS = "beldetia.marvin.sketch.swing.SketchCanvas";
	private static final String EDIT_MOLFILE_FRAME_CLASS = "beldetia.marvin.common.swing.modules.EditMolfileFrame";
	private static final String FREE_LOAD_SAVE_CLASS = "beldetia.marvin.common.swing.modules.FreeLoadSave";
	private static final String DND_HANDLER_CLASS = "beldetia.marvin.common.swing.DnD";
	private static final String NAME_TO_STRUCTURE_STRUCTURE_CLASS = "beldetia.marvin.io.formats.name.nameimport.parse.data.Structure";
	private static final String MSPACE_PLUGIN_ALIGNMENT_CLASS = "beldetia.marvin.space.MSpacePluginAlignment";
	private static final String ALIGNMENT_PLUGIN_DISPLAY_CLASS = "beldetia.marvin.calculations.AlignmentPluginDisplay";
	private static final String ALIGNMENT_PLUGIN_MOLFACTORY_CLASS = "beldetia.marvin.alignment.AlignmentMoleculeFactory";
	private static final String ALIGNMENT_PLUGIN_GAUSSIAN_CLASS = "beldetia.marvin.alignment.GaussianSum";
	private static final String RECENT_PIECES_ACTION_CLASS = "beldetia.marvin.sketch.swing.actions.RecentPiecesAction";
	private static final String LOGP_PLUGIN_CLASS = "beldetia.marvin.calculations.logPPlugin";
	private static final String MOLECULE_VIEWER_CLASS = "beldetia.marvin.common.swing.MoleculeViewer";
	private static final String PASTE_ACTION_CLASS = "beldetia.marvin.swing.action.PasteAction";
	private static final String GRAPHIC_SCENE_CLASS = "beldetia.marvin.space.GraphicScene";
	private static final String CHECKER_STATUSBAR_CLASS = "beldetia.marvin.sketch.swing.modules.checker.CheckerStatusbarComponent";
	private static final String BCUT_CLASS = "beldetia.descriptors.BCUT";
	private static final String PHARMACOFORE_CLASS = "beldetia.descriptors.PharmacophoreFingerprint";
	private static final String ECFP_CLASS = "beldetia.descriptors.ECFP";
	private static final String PKAPLUGIN_CLASS = "beldetia.marvin.calculations.pKaPlugin";
	private static final String MAJORMICROSPECIESPLUGIN_CLASS = "beldetia.marvin.calculations.MajorMicrospeciesPlugin";
	private static final String MOLALIGNER_CLASS = "beldetia.util.MolAligner";

	/**
	 * Dispatches on license.getSoftware(). Names with a dedicated routine get a bundle of related
	 * grants, and any other name gets a single grant under its own name. The "Integrated With"
	 * restriction, when present, makes every integratedWith-driven grant an internal usage for
	 * that key instead of a general one. Synchronized on the class because it replaces the static
	 * map fields.
	 */
	public static synchronized void convert(License license, HashMap<String, Long> validLicenses,
			HashMap<String, HashMap<String, Long>> internalLicenseUsages) {

		// Both fields are overwritten on every call, so a later call redirects all helper writes
		// to its own maps.
		LicenseConverter.validLicenses = validLicenses;
		LicenseConverter.internalLicenseUsages = internalLicenseUsages;
		String s = license.getRestriction("Integrated With");
		// A missing restriction becomes the empty string, which addTechnicalLicense tests with
		// equals to choose a general grant over an internal one.
		String integratedWith = s == null ? "" : s;

		// Each branch compares with equals, so a name that differs in case or spacing falls
		// through to the final else.
		if (license.getSoftware().equals("Screen")) {
			convertScreenLicense(license, integratedWith);
		} else if (license.getSoftware().equals("Reactor")) {
			convertReactorLicense(license, integratedWith);
		} else if (license.getSoftware().equals("JKlustor")) {
			convertJKlustorLicense(license, integratedWith);
		} else if (license.getSoftware().equals("Standardizer")) {
			convertStandardizerLicense(license, integratedWith);
		} else if (license.getSoftware().equals("Fragmenter")) {
			convertFragmenterLicense(license, integratedWith);
		} else if (license.getSoftware().equals("Metabolizer")) {
			convertMetabolizerLicense(license, integratedWith);
		} else if (license.getSoftware().equals("JChem Base")) {
			convertJChemBaseLicense(license, integratedWith);
		} else if (license.getSoftware().equals("JChem Cartridge")) {
			convertJChemCartridgeLicense(license, integratedWith);
		} else if (license.getSoftware().equals("Instant JChem")) {
			convertIJCLicense(license, integratedWith);
		} else if (license.getSoftware().equals("JChem for Excel")) {
			convertJChemForExcelLicense(license, integratedWith);
		} else if (license.getSoftware().equals("Markush Search")) {
			convertMarkushSearchLicense(license, integratedWith);
		} else if (license.getSoftware().equals("Calculations Pack")) {
			convertCalculationsPackLicense(license, integratedWith);
		} else if (license.getSoftware().equals("SharePoint")) {
			convertSharePointLicense(license, integratedWith);

		} else if (license.getSoftware().equals("Document to Structure")) {
			convertDocumentToStructureLicense(license, integratedWith);
		} else if (license.getSoftware().equals("3D Screen")) {
			convertScreen3DLicense(license, integratedWith);
		} else if (license.getSoftware().equals("ECFP/FCFP")) {
			convertECFP_FCFPLicense(license, integratedWith);
		} else if (license.getSoftware().equals("Molecular Descriptors")) {
			convertMolecularDescriptorLicense(license, integratedWith);
		} else if (license.getSoftware().equals("Registration System")) {
			convertRegistrationSystemLicense(license, integratedWith);
		} else {
			// Example: a license for an unlisted name with no "Integrated With" restriction adds
			// exactly one validLicenses entry under that name and nothing else.
			addTechnicalLicense(license, license.getSoftware(), integratedWith);
		}
	}

	/**
	 * Seeds both maps with fixed internal grants that all carry Long.MAX_VALUE. Because the merge
	 * keeps only a strictly greater expiration, no converted license can later replace them. Both
	 * panels first get every calculator plugin, then the view panel loses structure-to-name. Test
	 * user keys are added only when includeTestLicenses is true.
	 */
	static void addBuiltInLicenses(boolean includeTestLicenses, HashMap<String, Long> validLicenses,
			HashMap<String, HashMap<String, Long>> internalLicenseUsages) {
		LicenseConverter.validLicenses = validLicenses;
		LicenseConverter.internalLicenseUsages = internalLicenseUsages;
		addCalculatorPlugins(SKETCH_PANEL_CLASS);
		// Must run before the removal that follows: these calls create the structure-to-name inner
		// map, and without them get would return null.
		addCalculatorPlugins(VIEW_PANEL_CLASS);

		// The view panel gets no free Structure to Name usage
		internalLicenseUsages.get("Structure to Name Plugin").remove(VIEW_PANEL_CLASS);

		addInternalLicenseUsage("Markush Enumeration Plugin", SKETCH_PANEL_CLASS, Long.MAX_VALUE);
		addInternalLicenseUsage("Markush Enumeration Plugin", VIEW_PANEL_CLASS, Long.MAX_VALUE);

		// Structure to Name
		addInternalLicenseUsage("Structure to Name Plugin", SKETCH_PANEL_CLASS, Long.MAX_VALUE);
		// Several UI classes get structure-to-name as fixed keys, each entry with the largest long
		// so it outlasts any converted expiration.
		addInternalLicenseUsage("Structure to Name Plugin", SKETCH_CANVAS_CLASS, Long.MAX_VALUE);
		addInternalLicenseUsage("Structure to Name Plugin", EDIT_MOLFILE_FRAME_CLASS, Long.MAX_VALUE);
		addInternalLicenseUsage("Structure to Name Plugin", FREE_LOAD_SAVE_CLASS, Long.MAX_VALUE);
		addInternalLicenseUsage("Structure to Name Plugin", RECENT_PIECES_ACTION_CLASS, Long.MAX_VALUE);
		addInternalLicenseUsage("Structure to Name Plugin", ALIGNMENT_PLUGIN_DISPLAY_CLASS, Long.MAX_VALUE);
		addInternalLicenseUsage("Structure to Name Plugin", MSPACE_PLUGIN_ALIGNMENT_CLASS, Long.MAX_VALUE);

		// Name to Structure
		addInternalLicenseUsage("Name to Structure", SKETCH_PANEL_CLASS, Long.MAX_VALUE);
		addInternalLicenseUsage("Name to Structure", PASTE_ACTION_CLASS, Long.MAX_VALUE);
		addInternalLicenseUsage("Name to Structure", EDIT_MOLFILE_FRAME_CLASS, Long.MAX_VALUE);
		addInternalLicenseUsage("Name to Structure", MOLECULE_VIEWER_CLASS, Long.MAX_VALUE);
		addInternalLicenseUsage("Name to Structure", FREE_LOAD_SAVE_CLASS, Long.MAX_VALUE);
		addInternalLicenseUsage("Name to Structure", DND_HANDLER_CLASS, Long.MAX_VALUE);
		// Although grouped with the name-to-structure grants, this entry belongs to the geometry
		// group and is keyed by the parser's structure class.
		addInternalLicenseUsage("Geometry Plugin Group", NAME_TO_STRUCTURE_STRUCTURE_CLASS, Long.MAX_VALUE);

		// Geometry Plugin for alignment
		addInternalLicenseUsage("Geometry Plugin Group", ALIGNMENT_PLUGIN_MOLFACTORY_CLASS, Long.MAX_VALUE);
		addInternalLicenseUsage("Geometry Plugin Group", ALIGNMENT_PLUGIN_GAUSSIAN_CLASS, Long.MAX_VALUE);

		// Isomers Plugin
		addInternalLicenseUsage("Isomers Plugin Group", LOGP_PLUGIN_CLASS, Long.MAX_VALUE);

		// Charge Plugin
		addInternalLicenseUsage("Charge Plugin Group", GRAPHIC_SCENE_CLASS, Long.MAX_VALUE);

		// Structure Checker
		addInternalLicenseUsage("Structure Checker", CHECKER_STATUSBAR_CLASS, Long.MAX_VALUE);
		addInternalLicenseUsage("Structure Checker", STANDARDIZER_CLASS, Long.MAX_VALUE);
		addInternalLicenseUsage("Structure Checker", STANDARDIZER_CLASS, Long.MAX_VALUE);

		// Bcut
		addInternalLicenseUsage("HBDA Plugin", BCUT_CLASS, Long.MAX_VALUE);
		addInternalLicenseUsage("Charge Plugin Group", BCUT_CLASS, Long.MAX_VALUE);
		addInternalLicenseUsage("Isomers Plugin Group", BCUT_CLASS, Long.MAX_VALUE);

		// Pharmacophore fingerprint
		addInternalLicenseUsage("HBDA Plugin", PHARMACOFORE_CLASS, Long.MAX_VALUE);
		addInternalLicenseUsage("Protonation Plugin Group", PHARMACOFORE_CLASS, Long.MAX_VALUE);
		addInternalLicenseUsage("Charge Plugin Group", PHARMACOFORE_CLASS, Long.MAX_VALUE);
		addInternalLicenseUsage("Standardizer", PHARMACOFORE_CLASS, Long.MAX_VALUE);

		// Isomers
		addInternalLicenseUsage("Isomers Plugin Group", PKAPLUGIN_CLASS, Long.MAX_VALUE);
		addInternalLicenseUsage("Isomers Plugin Group", MAJORMICROSPECIESPLUGIN_CLASS, Long.MAX_VALUE);
		// Not every user key is a class name; plain identifiers like this one are stored and
		// compared the same way, as strings.
		addInternalLicenseUsage("Isomers Plugin Group", "LicenseEnvironmentForFreeIsomersInternalUsage",
				Long.MAX_VALUE);

		// Markush
		addInternalLicenseUsage("Markush Enumeration Plugin", "FreeMarkushEnumerationForInternalUseLicenseEnvironment",
				Long.MAX_VALUE);

		// Structure search
		addInternalLicenseUsage("Structure search", "StructureSearchForInternalMolSearchLicenseEnvironment",
				Long.MAX_VALUE);

		// 3D Alignment
		addInternalLicenseUsage("3D Alignment", MOLALIGNER_CLASS, Long.MAX_VALUE);
		addInternalLicenseUsage("3D Alignment", "beldetia.marvin.space.gui.DockingForMSpace", Long.MAX_VALUE);
		addInternalLicenseUsage("3D Alignment", "beldetia.marvin.space.gui.AlignmentForMSpace", Long.MAX_VALUE);

		// These keys depend on the method argument. The stub grants in the conversion routines
		// instead read the addTestLicenses flag from LicenseHandler.
		if (includeTestLicenses) {
			// Usages for test classes
			addInternalLicenseUsage("Reactor", "beldetia.license.LicenseEnvironmentAcceptanceTest", Long.MAX_VALUE);
			addInternalLicenseUsage("Structure to Name Plugin", "beldetia.license.NameLicenserTest", Long.MAX_VALUE);
		}

		// The only general grant made here. It goes through addValidLicense, so it replaces any
		// shorter expiration already stored for that plugin.
		addValidLicense("Free Plugin", Long.MAX_VALUE);
	}

	/**
	 * @return the internal product classes
	 */
	public static String[] getInternalProductUserClasses() {
		// Builds a new array on each call. It lists 17 of the class constants and leaves out the
		// drag-and-drop handler, the parser structure class, the alignment helpers, the descriptor
		// classes, the two isomer-related calculation classes and the aligner.
		return new String[]{REACTOR_CLASS, CARTRIDGE_CLASS, STANDARDIZER_CLASS, METABOLIZER_CLASS, SKETCH_PANEL_CLASS,
				SKETCH_CANVAS_CLASS, VIEW_PANEL_CLASS, EDIT_MOLFILE_FRAME_CLASS, FREE_LOAD_SAVE_CLASS,
				RECENT_PIECES_ACTION_CLASS, ALIGNMENT_PLUGIN_DISPLAY_CLASS, MSPACE_PLUGIN_ALIGNMENT_CLASS,
				LOGP_PLUGIN_CLASS, MOLECULE_VIEWER_CLASS, PASTE_ACTION_CLASS, GRAPHIC_SCENE_CLASS,
				CHECKER_STATUSBAR_CLASS};
	}

	/**
	 * Keeps the latest expiration per product. Example: with 200 stored, a call with 100 leaves
	 * 200 and a call with 300 stores 300. An equal value changes nothing, so Long.MAX_VALUE is
	 * never replaced.
	 */
	private static void addValidLicense(String product, long expirationTime) {

		Long existingExpirationTime = validLicenses.get(product);

		if (existingExpirationTime == null || expirationTime > existingExpirationTime) {
			validLicenses.put(product, expirationTime);
		}

	}

	/**
	 * Applies the same later-wins rule as addValidLicense, per user class within a product's inner
	 * map. A missing inner map is created locally and is attached to internalLicenseUsages only by
	 * the put below. With a fresh map the lookup is null, so that put always happens.
	 */
	private static void addInternalLicenseUsage(String product, String userClass, long expirationTime) {

		HashMap map = internalLicenseUsages.get(product);
		if (map == null) {
			map = new HashMap();
		}
		Long existingExpirationTime = (Long) map.get(userClass);
		if (existingExpirationTime == null || expirationTime > existingExpirationTime) {
			map.put(userClass, expirationTime);
			// For an existing inner map this re-put changes nothing; for a new map it is the step
			// that links the map into the outer table.
			internalLicenseUsages.put(product, map);
		}
	}

	/**
	 * Routes one grant: an empty integratedWith gives a general grant for product, and any other
	 * value gives an internal grant keyed by that value. The expiration always comes from
	 * LicenseStateChecker.setExpirationTime for the license, so every name a routine grants shares
	 * one expiration.
	 */
	private static void addTechnicalLicense(License license, String product, String integratedWith) {

		long setExpirationTime = LicenseStateChecker.setExpirationTime(license);

		if ("".equals(integratedWith)) {
			addValidLicense(product, setExpirationTime);
		} else {
			addInternalLicenseUsage(product, integratedWith, setExpirationTime);
		}

	}

	/**
	 * A 3D screening license also grants 3D alignment, under the same integration setting.
	 */
	private static void convertScreen3DLicense(License license, String integratedWith) {
		addTechnicalLicense(license, "3D Screen", integratedWith);
		addTechnicalLicense(license, "3D Alignment", integratedWith);
	}

	private static void convertScreenLicense(License license, String integratedWith) {
		addTechnicalLicense(license, "Screen", integratedWith);
		addTechnicalLicense(license, "Optimize Metrics", integratedWith);
	}

	/**
	 * The edition is read from "B/S/P/E", then from "B/S/P", and defaults to "Professional" when
	 * both are absent. Only that edition gets the extra grants. Example: "B/S/P" set to "Standard"
	 * with no "B/S/P/E" yields only the base grant.
	 */
	private static void convertReactorLicense(License license, String integratedWith) {

		addTechnicalLicense(license, "Reactor", integratedWith);
		String s = license.getRestriction("B/S/P/E");
		s = s == null ? license.getRestriction("B/S/P") : s;
		s = s == null ? "Professional" : s;

		// Reactor Professional
		if (s.equals("Professional")) {

			// Synthesizer Professional
			addTechnicalLicense(license, "Synthesizer", integratedWith);
			// These internal grants use fixed class keys and ignore integratedWith, so they are
			// made even when the license itself is integrated with another class.
			long setExpirationTime = LicenseStateChecker.setExpirationTime(license);
			addInternalLicenseUsage("Standardizer", REACTOR_CLASS, setExpirationTime);
			addInternalLicenseUsage("Structure search", REACTOR_CLASS, setExpirationTime);
			addInternalLicenseUsage("Reactor", CARTRIDGE_CLASS, setExpirationTime);
			// Gives REACTOR_CLASS all fifteen calculator plugins, since none is excluded.
			addCalculatorPlugins(license, REACTOR_CLASS, null);

			// Stub grants use Long.MAX_VALUE rather than the license's expiration.
			if (LicenseHandler.getInstance().addTestLicenses) {
				// Usages for the test stubs
				addInternalLicenseUsage("Reactor", "beldetia.license.util.CartridgeStub", Long.MAX_VALUE);
				addInternalLicenseUsage("Structure search", "beldetia.license.util.ReactorStub", Long.MAX_VALUE);
			}
		}
	}

	/**
	 * Unlike the edition check above, there is no default here. With neither restriction present
	 * only the first two grants are made, and the three extras need the exact value "Standard".
	 */
	private static void convertJKlustorLicense(License license, String integratedWith) {

		addTechnicalLicense(license, "JKlustor", integratedWith);
		addTechnicalLicense(license, "Molecular Descriptors", integratedWith);
		String s = license.getRestriction("B/S/P/E");
		s = s == null ? license.getRestriction("B/S/P") : s;
		if (s != null && s.equals("Standard")) {
			addTechnicalLicense(license, "Pharmacophore Recognition", integratedWith);
			addTechnicalLicense(license, "Library MCS", integratedWith);
			addTechnicalLicense(license, "Structure search", integratedWith);

		}
	}

	private static void convertStandardizerLicense(License license, String integratedWith) {

		addTechnicalLicense(license, "Standardizer", integratedWith);
		// Gives the standardizer class internal use of the isomers group regardless of
		// integratedWith.
		addInternalLicenseUsage("Isomers Plugin Group", STANDARDIZER_CLASS, LicenseStateChecker
				.setExpirationTime(license));
		license.getRestriction("B/S/P/E");
	}

	private static void convertFragmenterLicense(License license, String integratedWith) {

		addTechnicalLicense(license, "Fragmenter", integratedWith);
		addTechnicalLicense(license, "Structure search", integratedWith);
	}

	private static void convertJChemBaseLicense(License license, String integratedWith) {
		// Passes the raw "Search/Min" restriction, which may be null, to LicenseReader before any
		// grant is made.
		LicenseReader.getInstance().setJChemSearchPerMin(license.getRestriction("Search/Min"));
		// license.getSoftware() is the same name convert has just matched, so this grants the base
		// product under its own name.
		addTechnicalLicense(license, license.getSoftware(), integratedWith);
		addTechnicalLicense(license, "Structure search", integratedWith);
	}

	private static void convertRegistrationSystemLicense(License license, String integratedWith) {

		addTechnicalLicense(license, "Registration System", integratedWith);
		addTechnicalLicense(license, "JChem Base", integratedWith);
	}

	private static void convertJChemCartridgeLicense(License license, String integratedWith) {

		addTechnicalLicense(license, "JChem Cartridge", integratedWith);
		addTechnicalLicense(license, "Structure search", integratedWith);
	}

	private static void convertJChemForExcelLicense(License license, String integratedWith) {

		addTechnicalLicense(license, "JChem for Excel", integratedWith);
		addTechnicalLicense(license, "Structure search", integratedWith);
		// The base-product grant ignores integratedWith and always targets a fixed environment
		// key, so it stays internal even when this license is a general one.
		addTechnicalLicense(license, "JChem Base", "JChemForExcelLicenseEnvironment");
	}

	private static void convertIJCLicense(License license, String integratedWith) {

		addTechnicalLicense(license, "Instant JChem", integratedWith);
		// As in the spreadsheet routine, the base product is granted only to a fixed environment
		// key, while the other two grants follow integratedWith.
		addTechnicalLicense(license, "JChem Base", "InstantJChemLicenseEnvironment");
		addTechnicalLicense(license, "Structure search", integratedWith);
		license.getRestriction("B/S/P/E");

	}

	private static void convertMarkushSearchLicense(License license, String integratedWith) {

		addTechnicalLicense(license, "Markush Search", integratedWith);

		addTechnicalLicense(license, "Structure search", integratedWith);
	}

	/**
	 * Sets a LicenseHandler flag before granting anything, and nothing here clears it.
	 * Standardizer and the calculator plugins go only to the two fixed environment keys, while the
	 * pack itself follows integratedWith. With Conformation excluded, the first key gets 14 of the
	 * 15 plugins and the second gets all 15.
	 */
	private static void convertCalculationsPackLicense(License license, String integratedWith) {

		LicenseHandler.getInstance().allowIJCRegistration = true;
		addTechnicalLicense(license, "Calculations Pack", integratedWith);
		addTechnicalLicense(license, "Standardizer", "InstantJChemLicenseEnvironment");
		addTechnicalLicense(license, "Standardizer", "JChemForExcelLicenseEnvironment");
		// All calculator plugins except conformation for Instant JChem
		addCalculatorPlugins(license, "InstantJChemLicenseEnvironment", "Conformation Plugin Group");
		// All calculator plugins for JChem for Excel
		addCalculatorPlugins(license, "JChemForExcelLicenseEnvironment", null);
	}

	private static void convertECFP_FCFPLicense(License license, String integratedWith) {
		addTechnicalLicense(license, "ECFP/FCFP", integratedWith);
		// ECFP_CLASS gets every calculator plugin with the license's expiration, regardless of
		// integratedWith.
		addCalculatorPlugins(license, ECFP_CLASS, null);
	}

	private static void convertMolecularDescriptorLicense(License license, String integratedWith) {

		addTechnicalLicense(license, "Molecular Descriptors", integratedWith);
		addTechnicalLicense(license, "Pharmacophore Recognition", integratedWith);
		addTechnicalLicense(license, "Structure search", integratedWith);
	}

	private static void convertMetabolizerLicense(License license, String integratedWith) {
		addTechnicalLicense(license, "Metabolizer", integratedWith);
		// Follows the same pattern as the professional edition routine: fixed class keys, the
		// license's expiration, and all calculator plugins for METABOLIZER_CLASS.
		long setExpirationTime = LicenseStateChecker.setExpirationTime(license);
		addInternalLicenseUsage("Standardizer", METABOLIZER_CLASS, setExpirationTime);
		addInternalLicenseUsage("Structure search", METABOLIZER_CLASS, setExpirationTime);
		addInternalLicenseUsage("Reactor", METABOLIZER_CLASS, setExpirationTime);
		addCalculatorPlugins(license, METABOLIZER_CLASS, null);

		// These stub grants go through addTechnicalLicense, so unlike the edition routine's stub
		// grants they take the license's expiration rather than Long.MAX_VALUE.
		if (LicenseHandler.getInstance().addTestLicenses) {
			// Usages for the test stub
			addTechnicalLicense(license, "Reactor", "beldetia.license.util.MetabolizerStub");
			addTechnicalLicense(license, "Charge Plugin Group", "beldetia.license.util.MetabolizerStub");
		}
	}

	private static void convertSharePointLicense(License license, String integratedWith) {

		addTechnicalLicense(license, "SharePoint", integratedWith);
		addTechnicalLicense(license, "JChem Base", integratedWith);
		addTechnicalLicense(license, "Structure search", integratedWith);
	}

	private static void convertDocumentToStructureLicense(License license, String integratedWith) {

		addTechnicalLicense(license, "Document to Structure", integratedWith);
		addTechnicalLicense(license, "Name to Structure", integratedWith);
	}

	/**
	 * Makes one addTechnicalLicense call per plugin, with userClass as the integration key, and a
	 * null excludedPlugin keeps all of them. Callers always pass a non-empty userClass, so each
	 * call yields an internal grant.
	 */
	private static void addCalculatorPlugins(License license, String userClass, String excludedPlugin) {
		for (int i = 0; i < plugins.length; i++) {
			if (excludedPlugin == null || !plugins[i].equals(excludedPlugin)) {
				addTechnicalLicense(license, plugins[i], userClass);
			}
		}

	}

	/**
	 * Built-in variant of the same loop: grants go straight to addInternalLicenseUsage with
	 * Long.MAX_VALUE, and no license is consulted.
	 */
	private static void addCalculatorPlugins(String userClass) {
		for (int i = 0; i < plugins.length; i++) {
			addInternalLicenseUsage(plugins[i], userClass, Long.MAX_VALUE);
		}

	}
}
