/**
 * Package-level logging metadata giving this package's module number and logger counter.
 */
@LogInfo(moduleId = 2, nextLoggerId = 2)
package org.dalnenex.monitoring;

import org.dalnenex.x.logging.LogInfo;
