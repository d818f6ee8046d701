<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
		xmlns:s="http://www.sitemaps.org/schemas/sitemap/0.9">
	<xsl:output method="html" encoding="UTF-8"/>
	<xsl:template match="/">
		<html>
			<head><title>Sitemap</title></head>
			<body>
				<h1>Sitemap</h1>
				<table border="1">
					<tr><th>URL</th><th>Last modified</th><th>Change frequency</th><th>Priority</th></tr>
					<xsl:for-each select="s:urlset/s:url">
						<tr>
							<td><a href="{s:loc}"><xsl:value-of select="s:loc"/></a></td>
							<td><xsl:value-of select="s:lastmod"/></td>
							<td><xsl:value-of select="s:changefreq"/></td>
							<td><xsl:value-of select="s:priority"/></td>
						</tr>
					</xsl:for-each>
				</table>
			</body>
		</html>
	</xsl:template>
</xsl:stylesheet>
