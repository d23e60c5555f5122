/*
 * Empty package-private interface; ProgressRate's task field has this type and starts null.
 */
package com.lantatia.progress;

interface Marker {
}
