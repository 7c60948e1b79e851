/*
 * Entity parser contract: supports says whether an element is handled, parser builds the entity.
 */
package dravedor.erp.gotmodel.gotnode;

import org.dom4j.Element;

interface Dom4jParser<T extends GOT_Entity> {
    boolean supports(Element element);

    T parser(Element element);
}
