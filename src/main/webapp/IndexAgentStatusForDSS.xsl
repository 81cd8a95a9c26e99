<?xml version="1.0" encoding="UTF-8"?>
<!-- The index agent's counters (the resources of ia_status) as an HTML table, for the JMX detail status. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>
  <xsl:template match="/ia_status">
    <table border="1">
      <xsl:for-each select="//resource">
        <xsl:variable name="owner" select="@name"/>
        <xsl:for-each select="value">
          <tr><td><xsl:value-of select="$owner"/></td><td><xsl:value-of select="@name"/></td>
            <td><xsl:value-of select="."/></td></tr>
        </xsl:for-each>
      </xsl:for-each>
    </table>
  </xsl:template>
</xsl:stylesheet>
