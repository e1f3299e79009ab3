/*
 * Tags each request's logging context with a random id for as long as the filter chain runs, then
 * empties that context.
 */
package com.syratec.frontend.controller;

import java.io.IOException;
import java.util.concurrent.ThreadLocalRandom;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.slf4j.MDC;

public class MDCFilter implements Filter
{

    @Override
    public void destroy() {}

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain) throws IOException, ServletException
    {
        // %08X prints the int as eight uppercase hex digits, e.g. 255 becomes "rand:000000FF" and
        // -1 becomes "rand:FFFFFFFF".
        MDC.put("rtid", String.format("rand:%08X", ThreadLocalRandom.current().nextInt()));
        
        try
        {
            filterChain.doFilter(request, response);
        }
        finally
        {
            // Runs even if the chain throws, so a reused servlet thread does not carry this id
            // into its next request. clear removes every MDC key, not only rtid.
            MDC.clear();
        }
    }

    @Override
    public void init(FilterConfig config) throws ServletException {}

}
