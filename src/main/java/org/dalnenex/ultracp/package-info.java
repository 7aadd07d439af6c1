/**
 * Marks the whole package with logging metadata through the LogInfo annotation.
 */
@LogInfo(moduleId = 3, nextLoggerId = 10)
package org.dalnenex.ultracp;

import org.dalnenex.x.logging.LogInfo;
