/*
 * An empty class; CoverageResults takes one as an ignored constructor argument.
 */
package com.lanvotro.coverage;

class AccessMarker {
}
