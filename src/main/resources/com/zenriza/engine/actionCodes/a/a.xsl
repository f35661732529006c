<?xml version="1.0" encoding="UTF-8"?>
<!--
	Prepares the descriptor of JdbcToXmlActionCodeI (and JdbcToFileActionCodeI): the descriptor is
	already the tree the action reads (data, namespace, element, attribute, tag, md:static with the
	sqlToXml:* attributes and the SQL as element text), so it is copied as it is, except that
	- the whitespace between elements is dropped (it would be added to the queries),
	- every element gets a defType when it has none (its name), which KEEP_ELEMENTS is matched with,
	- the elements and attributes whose md:defType, defType or name is listed in branchsToDisable
	  (DISABLE_BRANCHS: names separated by commas, semicolons or spaces) are left out with their content.
-->
<xsl:stylesheet version="3.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

	<xsl:param name="elementsToKeep" select="''"/>
	<xsl:param name="branchsToDisable" select="''"/>

	<xsl:variable name="disabled" select="tokenize($branchsToDisable, '[\s,;]+')[. != '']"/>

	<xsl:strip-space elements="*"/>

	<xsl:template match="@*|node()">
		<xsl:copy>
			<xsl:apply-templates select="@*|node()"/>
		</xsl:copy>
	</xsl:template>

	<xsl:template match="*[local-name() = ('element', 'attribute')][(@*[name() = 'md:defType'], @defType, @name) = $disabled]" priority="1"/>

	<xsl:template match="*[local-name() = 'element'][not(@*[name() = 'md:defType'] or @defType)]">
		<xsl:copy>
			<xsl:apply-templates select="@*"/>
			<xsl:attribute name="defType" select="if (string(@name) != '') then string(@name) else 'element'"/>
			<xsl:apply-templates select="node()"/>
		</xsl:copy>
	</xsl:template>

</xsl:stylesheet>
