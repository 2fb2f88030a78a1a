/*
 * JUnit regression test checking that a map lookup inside a DOMCategory block still returns the
 * stored value instead of null.
 */
package cern.dip.g

import groovy.xml.dom.DOMCategory
import junit.framework.TestCase

public class TestGroovy2867Regression extends TestCase
{
	public void testThatDomCategoryDoesNotBreakHashMaps()
	{
		def map1 = [test:1]
		def val1 = null
		// The baseline lookup outside the category confirms that a later null comes from the
		// category alone.
		assertTrue(map1.get("test") != null)

		use(DOMCategory) {
			// The assignment lets the result escape the closure so it can be checked after the
			// category scope ends.
			val1 = map1.get("test")
		}

		assertTrue("Bug GROOVY-2867 is present, please check you are using Groovy 1.5.7 or later", (val1 != null))
	}
}
