// Stands in for the PLM server's Java API.
package com.lanvebex.vplm.productNav.interfaces;

public interface IVPLMProductNav
{
}
