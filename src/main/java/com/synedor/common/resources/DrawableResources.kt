/*
 * Declares an empty singleton object with no members or state.
 */
package com.synedor.common.resources

object DrawableResources
