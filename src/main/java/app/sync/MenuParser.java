/*
 * Turns menu XML text into a SaleTicket. parseMenu cleans escaped angle brackets, wraps the text
 * in a root element and reads the Menu element's direct children for code, remark, value and
 * calculation mode. It then builds one ControlField from the first Quantity element and one
 * FormField for each option-type child of the first Options element. Each FormField's MenuItems
 * come from its Option descendants, and filterItem drops items whose product code is disabled in
 * the product list passed to parseMenu. That list is held in a static field, so it is shared by
 * all instances and replaced on each parseMenu call.
 */
package app.sync;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class MenuParser {

    /**
     * Read by filterItem. Because the field is static, the constructor and every parseMenu call
     * overwrite the list that all instances see.
     */
    private static ArrayList<StringFlag> items;
    /**
     * Set on failure and never reset to false, so once any parseMenu call fails, hasError keeps
     * returning true for this instance.
     */
    private Boolean failed = false;

    public MenuParser() {
        items = new ArrayList<>();
    }

    /**
     * Wrapping the text in a Root element lets input with several top-level elements parse as one
     * document. A parse error is printed and null is returned, which parseMenu treats as failure.
     */
    private static Document parseXml(String buffer) {

        Document dom = null;

        try {

            // Corrige o XMl
            String inputString = "<Root>" + buffer + "</Root>";

            // Cria o parsing
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            dom = builder.parse(new InputSource(new StringReader(inputString)));
            dom.getDocumentElement().normalize();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return dom;
    }

    /**
     * Returns the value of the node's first child: the text when that child is text, and an empty
     * string when it is an element. The node must have at least one child.
     */
    private static String getNodeText(Node node) {

        String retorno = "";
        Node child = node.getFirstChild();

        if (child.getNodeValue() != null) {
            retorno = child.getNodeValue();
        }

        return retorno;
    }

    /**
     * The Option's own leading text becomes the name. Value, ProductCode and ProductQtd come from
     * the first descendants with those tags and default to 0 or empty when absent. Select is read
     * only in Multiple mode and otherwise stays 0. The result passes through filterItem, so it may
     * be null.
     */
    private static MenuItem parseItem(Node node, SelectionMode selectionMode) {

        Element element = (Element) node;

        MenuItem item = new MenuItem();
        item.name = getNodeText(element);
        item.value = getDoubleValue(element, "Value");
        item.productCode = getTextValue(element, "ProductCode");
        item.productQuantity = getDoubleValue(element, "ProductQtd");

        if (selectionMode == SelectionMode.Multiple) {
            item.selected = getIntValue(element, "Select");
        }

        return filterItem(item);
    }

    private static FormField parseGroup(Node node) {

        Element element = (Element) node;
        FormField group = new FormField();
        group.name = getTextValue(element, "Title");

        // getElementsByTagName searches all descendants, so Option elements nested at any depth
        // are collected, in document order.
        NodeList options = element.getElementsByTagName("Option");

        group.setWidgetFromName(element.getNodeName());

        for (int i = 0; i < options.getLength(); i++) {

            Node optionNode = options.item(i);
            MenuItem item = parseItem(optionNode, group.valueMode);

            // Filtered-out items and blank names are skipped. Each kept item's index is its
            // position in group.items, so indices stay contiguous: options named A, blank, B get
            // indices 0 and 1.
            if (item != null && item.name != null && !item.name.trim().isEmpty()) {

                group.items.add(parseItem(optionNode, group.valueMode));

                int idx = group.items.size() - 1;
                group.items.get(idx).setIndex(idx);
            }
        }

        // A Simple group always takes the selected value. A Multiple group reads its own ValueMode
        // child, where a missing or unknown number maps to SelectedValue.
        if (group.valueMode == SelectionMode.Simple) {
            group.valueSource = ValueMode.SelectedValue;
        }

        if (group.valueMode == SelectionMode.Multiple) {
            group.valueSource = toValueMode(getIntValue(element, "ValueMode"));
            group.sortOrder = getIntValue(element, "SelectMax");
            group.maxValue = getIntValue(element, "SelectMin");
        }

        return group;
    }

    private static ControlField parseQuantity(Node node) {

        Node parent = node;
        Element element = (Element) node;
        ControlField quantity = new ControlField();

        // Only direct children are scanned. When several carry a quantity tag name, the last one
        // sets the type.
        for (int i = 0; i < parent.getChildNodes().getLength(); i++) {

            Node child = parent.getChildNodes().item(i);
            if (isQuantityType(child.getNodeName())) {
                quantity.setType(child.getNodeName());
            }
        }

        quantity.style.low = getDoubleValue(element, "SelectMax");
        quantity.style.high = getDoubleValue(element, "SelectMin");

        return quantity;

    }

    private static double getDoubleValue(Node node, String name) {

        Element element = (Element) node;
        NodeList list = element.getElementsByTagName(name);
        double retorno = 0;

        if (list.getLength() != 0) {
            retorno = toDouble(list.item(0).getFirstChild().getNodeValue());
        }

        return retorno;
    }

    /**
     * Same lookup through toInt, so a missing tag, or text such as 2.5, gives 0.
     */
    private static int getIntValue(Node node, String name) {

        Element element = (Element) node;
        NodeList list = element.getElementsByTagName(name);
        int retorno = 0;

        if (list.getLength() != 0) {
            retorno = toInt(list.item(0).getFirstChild().getNodeValue());
        }

        return retorno;
    }

    /**
     * Returns the first matching descendant's first-child value unconverted, or an empty string
     * when the tag is absent.
     */
    private static String getTextValue(Node node, String name) {

        String retorno = "";
        Element element = (Element) node;
        NodeList list = element.getElementsByTagName(name);

        if (list.getLength() != 0) {
            retorno = list.item(0).getFirstChild().getNodeValue();
        }

        return retorno;

    }

    /**
     * A node named xml is replaced by its next sibling. Null means there is no node or it has no
     * children, and parseMenu then returns an empty ticket without setting the error flag.
     */
    private static Node getContentNode(Node node) {

        // Verifica se não é nulo
        if (node == null) {
            return null;
        }

        // Se for XML, seta para o proximo nó (fora do escopo)
        if (node.getNodeName().compareToIgnoreCase("xml") == 0) {
            node = node.getNextSibling();
        }

        // Trata para ver se o conteúdo existe
        if (node == null) {
            return null;
        }

        // Verifica a quantidade de childNodes
        if (node.getChildNodes().getLength() == 0) {
            return null;
        }

        return node;
    }

    /**
     * Matches names case-insensitively among these nodes only, not their descendants. Returns the
     * first match whose first child has a non-null value, so a match starting with an element is
     * passed over. Null means no usable match.
     */
    private static String findNodeValue(NodeList nodes, String name) {

        for (int i = 0; i < nodes.getLength(); i++) {

            Node n = nodes.item(i);
            String buffer = null;

            // trata para não encontrar null na procura
            if (n.getNodeName().equalsIgnoreCase(name)) {
                buffer = n.getFirstChild().getNodeValue();
            }

            // encontrou
            if (buffer != null) {
                return buffer;
            }
        }

        return null;
    }

    /**
     * Maps the codes 0 to 3 in order. Any other number, such as 7 or -1, falls back to
     * SelectedValue.
     */
    private static ValueMode toValueMode(int mode) {

        switch (mode) {
            case 0:
                return ValueMode.SelectedValue;
            case 1:
                return ValueMode.HighestValue;
            case 2:
                return ValueMode.SumAllQuantities;
            case 3:
                return ValueMode.SumHighestValueByQuantity;
            default:
                return ValueMode.SelectedValue;
        }
    }

    /**
     * Drops an item only when the first product entry whose text equals its code is disabled.
     * Items with no code, or with a code missing from the list, are kept.
     */
    private static MenuItem filterItem(MenuItem item) {

        if (item.productCode != null && !item.productCode.isEmpty()) {

            for (StringFlag product : items) {

                if (product.getText().equals(item.productCode)) {

                    if (!product.isEnabled()) {
                        item = null;
                    }

                    break;
                }
            }
        }

        return item;
    }

    private static Boolean isOptionType(String nome) {

        switch (nome.toLowerCase()) {
            case "checkbox":
            case "combobox":
            case "counter":
            case "radiobutton":
                return true;
            default:
                return false;
        }
    }

    /**
     * combobox and counter appear both here and in isOptionType, so the same tag names qualify in
     * both places.
     */
    private static Boolean isQuantityType(String nome) {

        switch (nome.toLowerCase()) {
            case "combobox":
            case "counter":
            case "editbox":
                return true;
            default:
                return false;
        }
    }

    /**
     * Null or empty text gives 0 silently. Unparsable text such as 1,5 prints a stack trace and
     * also gives 0, so callers cannot tell a bad value from zero.
     */
    private static double toDouble(String value) {

        double retorno = 0;

        if (value == null || value.isEmpty()) {
            return retorno;
        }

        try {
            retorno = Double.parseDouble(value);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return retorno;
    }

    private static int toInt(String value) {

        int retorno = 0;

        if (value == null || value.isEmpty()) {
            return retorno;
        }

        try {
            retorno = Integer.parseInt(value);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return retorno;
    }

    /**
     * There are four outcomes. A filled ticket. An empty ticket with the error flag set, when the
     * text does not parse or has no Menu. An empty ticket with the flag unchanged, when the Menu
     * has no content. Or null when an exception escapes, for example from a null argument, an
     * unparsable Value or ValueMode, or text without any '<'.
     */
    public SaleTicket parseMenu(String menu, String code, double value, ArrayList<StringFlag> products) {

        try {
            items = products;

            // Corrige problemas com caracteres
            menu = menu.replace("u003c", "<");
            // This replacement must run before the plain closing one below, which would otherwise
            // match its leading part and leave a stray rn after each bracket.
            menu = menu.replace("u003ern", ">" + "\r\n");
            menu = menu.replace("u003e", ">");
            // Keeps only the span from the first '<' to the last '>'. With no '<' the index is -1,
            // substring throws, and null is returned.
            menu = menu.substring(menu.indexOf('<'));
            int limit = menu.lastIndexOf('>') + 1;
            menu = menu.substring(0, limit);

            SaleTicket ticket = new SaleTicket();

            //Parse XML Document
            Document dom = parseXml(menu);

            if (dom == null) {
                this.failed = true;
                return ticket;
            } else {

                try {

                    //Encontrar todos os nós
                    NodeList nodes = dom.getElementsByTagName("Menu");
                    if (nodes.getLength() == 0) {
                        //Menu inválido - Operação não necessária
                        this.failed = true;
                        return ticket;
                    }

                    // Only the first Menu element is read, while the Options and Quantity lookups
                    // above search the whole document.
                    Node menuNode = nodes.item(0);

                    //Obtém a list de opções
                    NodeList options = dom.getElementsByTagName("Options"); //Lista de Opções
                    NodeList quantities = dom.getElementsByTagName("Quantity"); //Lista de Quantidades

                    // Obtém o conteúdo
                    menuNode = getContentNode(menuNode);
                    if (menuNode == null) {
                        return ticket;
                    }

                    //Obtém a listagem de itens da opção atual
                    NodeList parseResult = menuNode.getChildNodes();

                    // Obtém código
                    String buffer = findNodeValue(parseResult, "Title");
                    // A non-empty Title wins and is upper-cased; otherwise the code argument is,
                    // so ab12 becomes AB12.
                    if (buffer != null && !buffer.isEmpty()) {
                        ticket.code = buffer.toUpperCase();
                    } else {
                        ticket.code = code.toUpperCase();
                    }

                    //Obtém as informações principais
                    ticket.description = findNodeValue(parseResult, "Remark");

                    // Seta o valor do produto
                    buffer = findNodeValue(parseResult, "Value");
                    // A missing Value, or the exact text 0, falls back to the value argument. Text
                    // such as 0.0 is not equal to 0, so it is parsed and gives a subtotal of 0.
                    if (buffer != null && !buffer.equals("0")) {
                        ticket.subtotal = Double.parseDouble(buffer);
                    } else {
                        ticket.subtotal = value;
                    }

                    // Modo do calculo
                    buffer = findNodeValue(parseResult, "ValueMode");
                    if (buffer != null) {
                        ticket.quantityMode = toValueMode(Integer.parseInt(buffer));
                    }

                    //Parse das opções de quantidade
                    if (quantities.getLength() > 0) {
                        ticket.summary = parseQuantity(quantities.item(0));
                    }

                    //Retorna das opções
                    if (options.getLength() > 0) {

                        Node optionsNode = options.item(0);
                        Node firstNode = optionsNode.getChildNodes().item(0);
                        int index = 0;

                        // Only option-type children become fields, and order counts just those:
                        // children text, ComboBox, text, CheckBox get orders 0 and 1.
                        for (int i = 0; i < optionsNode.getChildNodes().getLength(); i++) {

                            Node node = optionsNode.getChildNodes().item(i);

                            if (isOptionType(node.getNodeName())) {

                                FormField option = parseGroup(node);
                                option.order = index;
                                ticket.items.add(option);

                                index++;
                            }
                        }
                    }

                    return ticket;
                } catch (Exception ex) {
                    // The partly filled ticket is discarded here, and control falls through to
                    // return null.
                    this.failed = true;
                }
            }
        } catch (Exception ex) {
            this.failed = true;
            ex.printStackTrace();
        }

        return null;
    }

    public Boolean hasError() {
        return this.failed;
    }
}
