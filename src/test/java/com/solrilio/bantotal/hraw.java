// Test object: an upload web panel that reads the request body itself.
package com.solrilio.bantotal;

/**
 * Adds nothing to hupload; only its _impl class differs.
 */
public class hraw extends hupload
{
}
