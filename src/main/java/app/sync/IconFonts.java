/*
 * Loads icon name-to-glyph tables from three XML assets into static lists and looks glyphs up by
 * asset path and icon name, alongside helpers that load a font asset and apply it over a view
 * tree. loadIconSets must run before getIconGlyph; until it has, or for a set whose load failed,
 * lookups return the empty string. The three lists are static state shared by every caller and
 * replaced on each load.
 */
package app.sync;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class IconFonts {

    /**
     * One list per asset file, in file order; null until loadIconSets reaches that file.
     */
    private static ArrayList<FontIcon> regularIcons;
    private static ArrayList<FontIcon> solidIcons;
    private static ArrayList<FontIcon> brandIcons;

    public static void loadIconSets(Context context) {

        try {

            AssetManager amRegular = context.getAssets();

            byte[] bufferRegular;

            try (InputStream isRegular = amRegular.open("fonts/fontawesome-regular.xml")) {

                // The buffer is sized by available(), and the bytes are decoded with the platform
                // default charset before a fresh DOM builder parses them.
                bufferRegular = new byte[isRegular.available()];

                isRegular.read(bufferRegular);
            }

            String xmlStringRegular = new String(bufferRegular);

            InputSource isRegularSource = new InputSource(new StringReader(xmlStringRegular));

            DocumentBuilder dbRegular = DocumentBuilderFactory.newInstance().newDocumentBuilder();

            Document docRegular = dbRegular.parse(isRegularSource);

            // normalize merges adjacent text nodes throughout the tree.
            docRegular.getDocumentElement().normalize();

            // Files load in order regular, solid, then fontastic; one exception stops the rest,
            // leaving earlier lists filled and later ones as they were.
            regularIcons = parseIcons(docRegular);

            AssetManager amSolid = context.getAssets();

            byte[] bufferSolid;

            try (InputStream isSolid = amSolid.open("fonts/fontawesome-solid.xml")) {

                bufferSolid = new byte[isSolid.available()];

                isSolid.read(bufferSolid);
            }

            String xmlStringSolid = new String(bufferSolid);

            InputSource isSolidSource = new InputSource(new StringReader(xmlStringSolid));

            DocumentBuilder dbSolid = DocumentBuilderFactory.newInstance().newDocumentBuilder();

            Document docSolid = dbSolid.parse(isSolidSource);

            docSolid.getDocumentElement().normalize();

            solidIcons = parseIcons(docSolid);

            AssetManager amBrand = context.getAssets();

            byte[] bufferBrand;

            try (InputStream isBrand = amBrand.open("fonts/fontastic.xml")) {

                bufferBrand = new byte[isBrand.available()];

                isBrand.read(bufferBrand);
            }

            String xmlStringBrand = new String(bufferBrand);

            InputSource isBrandSource = new InputSource(new StringReader(xmlStringBrand));

            DocumentBuilder dbBrand = DocumentBuilderFactory.newInstance().newDocumentBuilder();

            Document docBrand = dbBrand.parse(isBrandSource);

            docBrand.getDocumentElement().normalize();

            brandIcons = parseIcons(docBrand);
        }
        catch (Exception ex) {

            ex.printStackTrace();
        }
    }

    /**
     * iconSet must be one of the three asset paths exactly as spelled in loadIconSets; any other
     * value leaves an empty list and the result "". A null set or an unloaded list throws inside
     * the try and also yields "".
     */
    public static String getIconGlyph(String iconSet, String iconName) {

        String glyph = "";

        try {

            ArrayList<FontIcon> iconList = new ArrayList<>();

            switch (iconSet) {

                case "fonts/fontawesome-regular.xml":

                    iconList = regularIcons;
                    break;

                case "fonts/fontawesome-solid.xml":

                    iconList = solidIcons;
                    break;

                case "fonts/fontastic.xml":

                    iconList = brandIcons;
                    break;
            }

            for (FontIcon fontIcon : iconList) {

                // With duplicate names, the break makes the first icon in file order win.
                if (fontIcon.getName().equals(iconName)) {

                    glyph = fontIcon.getGlyph();

                    break;
                }
            }
        }
        catch (Exception ex) {

            ex.printStackTrace();
        }

        return glyph;
    }

    public static Typeface loadTypeface(Context context, String fontPath) {

        // A new Typeface is built from the asset on every call; nothing is cached here.
        return Typeface.createFromAsset(context.getAssets(), fontPath);
    }

    /**
     * Collects every element named icon anywhere in the document, in document order, as its name
     * attribute and full text content; a missing name reads as "", and a null document gives an
     * empty list.
     */
    private static ArrayList<FontIcon> parseIcons(Document document) {

        ArrayList<FontIcon> iconList = new ArrayList<>();

        if (document != null) {

            try {

                NodeList nList = document.getElementsByTagName("icon");

                for (int i = 0; i < nList.getLength(); i++) {

                    Element eElement = (Element) nList.item(i);

                    String iconName = eElement.getAttribute("name");
                    String iconGlyph = eElement.getTextContent();

                    iconList.add(new FontIcon(iconName, iconGlyph));
                }
            }
            catch (Exception ex) {

                ex.printStackTrace();
            }
        }

        return iconList;
    }

    /**
     * Walks the view tree depth-first and sets the typeface on every TextView, subclasses such as
     * Button and EditText included; ViewGroup is tested first, and other views are left untouched.
     */
    public static void applyTypeface(View view, Typeface typeface) {

        if (view instanceof ViewGroup) {

            ViewGroup viewGroup = (ViewGroup) view;

            for (int i = 0; i < viewGroup.getChildCount(); i++) {

                View child = viewGroup.getChildAt(i);

                // Recursive for each child
                applyTypeface(child, typeface);
            }
        }
        else if (view instanceof TextView) {

            TextView textView = (TextView) view;

            // Set typeface for TextView
            textView.setTypeface(typeface);
        }
    }
}
