// Stand-in for Atlassian Spring Scanner's @Scanned: marks a component; the stand-in host reads the descriptor instead.
package com.atlassian.plugin.spring.scanner.annotation.component;

public @interface Scanned {
}
