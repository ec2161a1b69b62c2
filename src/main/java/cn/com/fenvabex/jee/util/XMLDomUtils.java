/*
 * Exposes Spring's DomUtils static helpers under this package's name, adding nothing.
 */
package cn.com.fenvabex.jee.util;

import org.springframework.util.xml.DomUtils;

public class XMLDomUtils extends DomUtils {}
