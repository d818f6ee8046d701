// Stand-in for Atlassian Spring Scanner's @ComponentImport: the stand-in host hands in its services by type.
package com.atlassian.plugin.spring.scanner.annotation.imports;

public @interface ComponentImport {
}
