/**
 * Root package logging metadata: component type plus module and logger counters.
 */
@LogInfo(componentType = "XCP", moduleId = 1, nextModuleId = 4, nextLoggerId = 1)
package org.dalnenex;

import org.dalnenex.x.logging.LogInfo;
