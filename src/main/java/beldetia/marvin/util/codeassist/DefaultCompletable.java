package beldetia.marvin.util.codeassist;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.jep.UserParam;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.swing.UIManager;

/**
 * 
 * A default implementation of the {@link beldetia.marvin.util.codeassist.Completable}
 * interface.
 * 
 * 
 */
public class DefaultCompletable implements Completable, Comparable<Completable> {
    /**
     * The category name of the items whose categories were not set.
     */
    protected static final String UNCATEGORIZED = "Uncategorized";
    /**
     * Background colour as "#rrggbb", appended to the PNG export options so molecule images match
     * the tooltip background.
     */
    private static final String IMG_BGR_COLOR;
    private String name;
    private String description;
    private UserParam[] parameters;
    private CompletableType type;
    private String returnType;
    private String[] categories;
    private String examples;
    private String parameterDesc;
    private String imageData = null;
    private String imagePath = null;

    static {
        // Getting proper tooltip background color
        Color bgcolor = (Color) UIManager.get("ToolTip.background");
        if (bgcolor == null) {
            bgcolor = new Color(255, 246, 158); // default color for ToolTips
        }
        // Each channel is written as two lowercase hex digits; for example, the fallback (255,
        // 246, 158) gives "#fff69e".
        StringBuilder sb = new StringBuilder("#");
        sb.append(String.format("%02x", bgcolor.getRed()));
        sb.append(String.format("%02x", bgcolor.getGreen()));
        sb.append(String.format("%02x", bgcolor.getBlue()));
        IMG_BGR_COLOR = sb.toString();
    }

    /**
     * 
     * Creates a <code>DefaultCompletable</code> for an <code>Item</code>
     * with the given name.
     * 
     * @param name
     *            name of the item.
     * @param type
     *            type of the new item.
     */
    public DefaultCompletable(String name, CompletableType type) {
        this(name, type, new UserParam[0]);
    }

    /**
     * 
     * Creates a <code>DefaultCompletable</code> for an <code>Item</code>
     * with the given name and description.
     * 
     * @param name
     *            name of the item.
     * @param type
     *            type of the new item.
     * @param description
     *            description about the <code>Item</code>, or
     *            <code>null</code> if unknown.
     */
    public DefaultCompletable(String name, CompletableType type,
            String description) {
        this(name, type, new UserParam[0], "Unknown", description);
    }

    /**
     * 
     * Creates a <code>DefaultCompletable</code> for an <code>Item</code>
     * with the given name and userParams.
     * 
     * @param name
     *            name of the item.
     * @param type
     *            type of the new item.
     * @param userParams
     *            parameter list of the item, or <code>null</code> if
     *            unnecessary.
     */
    public DefaultCompletable(String name, CompletableType type,
            UserParam[] userParams) {
        this(name, type, userParams, "Unknown");
    }

    /**
     * 
     * Creates a <code>DefaultCompletable</code> for an <code>Item</code>
     * with the given name, userParams and returnType.
     * 
     * @param name
     *            name of the item.
     * @param type
     *            type of the new item.
     * @param userParams
     *            parameter list of the item, or <code>null</code> if
     *            unnecessary.
     * @param returnType
     *            type of data returned by the <code>Item</code>, or
     *            <code>null</code> if unknown.
     */
    public DefaultCompletable(String name, CompletableType type,
            UserParam[] userParams, String returnType) {
        this(name, type, userParams, returnType, "No Description");
    }

    /**
     * 
     * Creates a <code>DefaultCompletable</code> for an <code>Item</code>
     * with the given name, userParams, returnType and description.
     * 
     * @param name
     *            name of the item.
     * @param type
     *            type of the new item.
     * @param userParams
     *            parameter list of the item, or <code>null</code> if
     *            unnecessary.
     * @param returnType
     *            type of data returned by the <code>Item</code>, or
     *            <code>null</code> if unknown.
     * @param description
     *            description about the <code>Item</code>, or
     *            <code>null</code> if unknown.
     */
    public DefaultCompletable(String name, CompletableType type,
            UserParam[] userParams, String returnType, String description) {
        this(name, type, userParams, returnType, description, "No Examples");
    }

    /**
     * 
     * Creates a <code>DefaultCompletable</code> for an <code>Item</code>
     * with the given name, userParams, returnType, description and examples.
     * 
     * @param name
     *            name of the item.
     * @param type
     *            type of the new item.
     * @param userParams
     *            parameter list of the item, or <code>null</code> if
     *            unnecessary.
     * @param returnType
     *            type of data returned by the <code>Item</code>, or
     *            <code>null</code> if unknown.
     * @param description
     *            description about the <code>Item</code>, or
     *            <code>null</code> if unknown.
     * @param examples
     *            examples about the <code>Item</code>
     */
    public DefaultCompletable(String name, CompletableType type,
            UserParam[] userParams, String returnType, String description,
            String examples) {
        this(name, type, userParams, returnType, description, examples,
                new String[] { UNCATEGORIZED });
    }

    /**
     * 
     * Creates a <code>DefaultCompletable</code> for an <code>Item</code>
     * with the given name, userParams, returnType, description, examples and
     * categories.
     * 
     * @param name
     *            name of the item.
     * @param type
     *            type of the new item.
     * @param userParams
     *            parameter list of the item, or <code>null</code> if
     *            unnecessary.
     * @param returnType
     *            type of data returned by the <code>Item</code>, or
     *            <code>null</code> if unknown.
     * @param description
     *            description about the <code>Item</code>, or
     *            <code>null</code> if unknown.
     * @param examples
     *            examples about the <code>Item</code>
     * @param categories
     *            available categories to which the item belongs
     */
    public DefaultCompletable(String name, CompletableType type,
            UserParam[] userParams, String returnType, String description,
            String examples, String[] categories) {
        // Null name, parameters, return type and description are replaced with placeholders, so
        // toString and the display code can use these fields without null checks. Categories and
        // examples are kept as given and can be null.
        this.name = name == null ? "Unnamed" : name;
        this.type = type;
        this.parameters = userParams == null ? new UserParam[0] : userParams;
        this.returnType = returnType == null ? "Unknown" : returnType;
        this.description = description == null ? "No Description" : description;
        this.categories = categories;
        this.examples = examples;
        parameterDesc = "No Description";
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * 
     * returns the parameter list.
     * 
     * @return the parameter list.
     */
    public UserParam[] getParameters() {
        return parameters;
    }

    /**
     * 
     * sets the userParams to the given array.
     * 
     * @param params
     *            new parameter list.
     */
    public void setParameters(UserParam[] params) {
        // Unlike the constructor, this keeps a null array as it is; toString and toSimpleString
        // read its length without a check.
        this.parameters = params;
    }

    @Override
    public CompletableType getType() {
        return type;
    }

    /**
     * 
     * sets the type of Completable.
     * 
     * @param type
     *            new type to be set.
     */
    public void setType(CompletableType type) {
        this.type = type;
    }

    /**
     * 
     * returns the return-type of this item.
     * 
     * @return the return-type
     */
    public String getReturnType() {
        return returnType;
    }

    /**
     * 
     * returns the categories of the item.
     * 
     * @return the categories
     */
    public String[] getCategories() {
        return categories;
    }

    @Override
    public String getExample() {
        return examples;
    }

    /**
     * 
     * returns the parameter description of this item
     * 
     * @return the description
     */
    public String getParameterDescription() {
        return parameterDesc;
    }

    /**
     * 
     * sets the parameter description for this item
     * 
     * @param paramDesc
     *            description to be set
     */
    public void setParameterDescription(String paramDesc) {
        this.parameterDesc = paramDesc;
    }

    @Override
    public int compareTo(Completable rhs) {
        // Ordering, equals and hashCode are all based on the toString signature, so two items with
        // the same name and parameters are treated as the same item.
        return toString().compareTo(rhs.toString());
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(name);

        // With no parameters, functions still get "()" while constants show the bare name.
        if (parameters.length > 0) {
            for (int i = 0; i < parameters.length; i++) {
                sb.append(i == 0 ? "(" : ", ");

                // Optional parameters are wrapped in brackets, and multiple parameters get a
                // repeat marker. For example, an optional multiple "int n" shows as "[int n, [...,
                // n]]".
                if (!parameters[i].isMandatory()) {
                    sb.append("[");
                }
                // A blank type or name is shown as "Unknown" or "Unnamed" so the signature never
                // has empty slots.
                sb.append((parameters[i].getType().trim().length() == 0 ? "Unknown"
                        : parameters[i].getType().trim())
                        + " ");
                sb.append(parameters[i].getName().trim().length() == 0 ? "Unnamed"
                        : parameters[i].getName().trim());
                if (parameters[i].isMultiple()) {
                    sb.append(", [..., "
                            + (parameters[i].getName().trim().length() == 0 ? "Unnamed"
                                    : parameters[i].getName().trim()) + "]");
                }
                if (!parameters[i].isMandatory()) {
                    sb.append("]");
                }
            }
            sb.append(")");
        } else if (type != Completable.CompletableType.CONSTANT) {
            sb.append("()");
        }

        return sb.toString();
    }

    /**
     * 
     * Returns the name and the mandatory parameter names.
     * 
     * @return name of completable followed by parameter names in parentheses
     */
    public String toSimpleString() {
        StringBuilder sb = new StringBuilder(name);

        if (parameters.length > 0) {
            sb.append("(");
            // Despite its name, this counts the mandatory parameters already written; it is used
            // only to decide when a separating comma is needed.
            int nNonMandatory = 0;
            // only mandatory parameters are listed
            for (int i = 0; i < parameters.length; i++) {
                if (parameters[i].isMandatory()) {
                    if (nNonMandatory > 0) {
                        sb.append(", ");
                    }
                    nNonMandatory++;

                    sb.append(parameters[i].getName().trim().length() == 0 ? "Unnamed"
                            : parameters[i].getName().trim());
                }
            }
            sb.append(")");
        } else if (type != Completable.CompletableType.CONSTANT) {
            sb.append("()");
        }

        return sb.toString();
    }

    /**
     * 
     * Checks whether the given String is in the category list of this item.
     * 
     * @param category
     *            the name of the category
     * @return true if this item belongs to the given category, false otherwise
     */
    public boolean matchCategory(String category) {
        // Comparison ignores case. A null categories array, which the constructor accepts, would
        // fail here.
        for (int i = 0; i < categories.length; i++) {
            if (categories[i].equalsIgnoreCase(category)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 
     * Returns a clone object of this DefaultCompletable
     * 
     * @return clone copy of this object
     */
    public DefaultCompletable cloneCompletable() {
        // Parameters and categories are passed on as the same array references. The image data,
        // image path and parameter description are not carried over to the new object.
        return new DefaultCompletable(name, type, parameters, returnType,
                description, examples, categories);
    }

    /**
     * 
     * Compares this DefaultCompletable to the given object and returns with the
     * result.
     * 
     * @param obj
     *            the object to be compared to
     * @return true if the object is a DefaultCompletable object and the content
     *         of the object is the same. False otherwise
     */
    public boolean equals(Object obj) {
        if (obj instanceof DefaultCompletable) {
            // The comparison ignores case, but hashCode does not: two items whose signatures
            // differ only in case are equal yet may have different hash codes.
            return this.toString().equalsIgnoreCase(obj.toString());
        } else {
            return super.equals(obj);
        }
    }

    /**
     * 
     * Get the hash code of this object
     * 
     * @return the hash code of this object
     */
    public int hashCode() {
        return toString().hashCode();
    }

    /**
     * Sets the molecule data of a functional group item.
     * 
     * @param data
     *            the stringified molecule data. Has to be readable by
     *            MolImporter.
     */
    public void setImageData(String data) {
        imageData = data;
    }

    /**
     * Returns with the set molecule data.
     * 
     * @return the molecule data
     */
    public String getImageData() {
        return imageData;
    }

    /**
     * 
     * If this is a functional group, the method creates a fitting html image
     * tag. If molecule data is not set, an empty string will be returned.
     * 
     * @return html image tag
     */
    public String getImageTag() {
        // The image is generated again if it was never made or if its temp file can no longer be
        // read.
        if (imageData != null
                && (imagePath == null || !new File(imagePath).canRead())) {
            generateImage();
        }

        if (imagePath != null) {
            // prevent space, etc. chars in image path
            try {
                // The stored path is replaced with its URL-encoded form, so the next call's
                // canRead check runs against the encoded string.
                imagePath = URLEncoder.encode(imagePath, "UTF-8");
            } catch (UnsupportedEncodingException e) {
            }
            // If encoding failed, the raw path is used as it is.
            return "<img alt=\"image\" src=\"file:/" + imagePath + "\">";
        } else {
            return "";
        }
    }

    private void generateImage() {
        MolExporter me = null;
        FileOutputStream fos = null;
        try {
            File f = File.createTempFile("codeAssistImage", ".png");
            // The temp PNG is removed when the JVM exits.
            f.deleteOnExit();
            fos = new FileOutputStream(f);
            // Exported as a 300x200 PNG with 24-bit colour on the tooltip background colour.
            me = new MolExporter(fos, "png:w300,h200,b24" + IMG_BGR_COLOR);
            Molecule m = MolImporter.importMol(getImageData());

            // A molecule that is null or cannot be imported leaves imagePath null, and getImageTag
            // then returns an empty string.
            if (m != null) {
                me.write(m);
                imagePath = f.getCanonicalPath();
            } else {
                imagePath = null;
            }
        } catch (Exception e) {
            imagePath = null;
        } finally {
            try {
                // The exporter is closed before the stream beneath it, and each close has its own
                // try so one failure does not skip the other.
                if (me != null) {
                    me.close();
                }
            } catch (IOException e) {
            }
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
            }
        }
    }
}
