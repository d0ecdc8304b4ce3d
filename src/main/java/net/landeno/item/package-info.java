/**
 * Every parameter in this package is treated as non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package net.landeno.item;

import javax.annotation.ParametersAreNonnullByDefault;
