<?xml version="1.0" encoding="UTF-8"?>
<!-- The index agent's status (ia_status) as an HTML page. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>
  <xsl:template match="/ia_status">
    <html>
      <head><title>Index Agent Status</title></head>
      <body>
        <h1>Index Agent Status</h1>
        <xsl:for-each select="snapshot">
          <p>Snapshot <xsl:value-of select="@date"/></p>
        </xsl:for-each>
        <table border="1">
          <tr><th>Resource</th><th>Name</th><th>Value</th></tr>
          <xsl:for-each select="//resource | //queue | //threadmanager | //workerthread">
            <xsl:variable name="owner" select="@name"/>
            <xsl:for-each select="*">
              <tr>
                <td><xsl:value-of select="$owner"/></td>
                <td><xsl:value-of select="concat(@name, substring(local-name(), 1, number(not(@name)) * 99))"/></td>
                <td><xsl:value-of select="."/></td>
              </tr>
            </xsl:for-each>
          </xsl:for-each>
        </table>
        <xsl:if test="workitems/item">
          <h2>Work items</h2>
          <table border="1">
            <tr><th>Object</th><th>Queue item</th><th>Status</th><th>Created</th><th>Submitted</th><th>Message</th></tr>
            <xsl:for-each select="workitems/item">
              <tr>
                <td><xsl:value-of select="objectid"/></td>
                <td><xsl:value-of select="queueid"/></td>
                <td><xsl:value-of select="status"/></td>
                <td><xsl:value-of select="createtime"/></td>
                <td><xsl:value-of select="submittime"/></td>
                <td><xsl:value-of select="message"/></td>
              </tr>
            </xsl:for-each>
          </table>
        </xsl:if>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
