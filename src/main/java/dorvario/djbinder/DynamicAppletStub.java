/*
 * Implements AppletStub by passing each call to the matching underscore-suffixed method of the
 * AppletStart given at construction; for example, getParameter(name) returns
 * as.getParameter_(name). It keeps no other state, so every answer is whatever that AppletStart
 * returns.
 */
package dorvario.djbinder;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.URL;

import unnamed.AppletStart;

public class DynamicAppletStub implements AppletStub
{
    public DynamicAppletStub( AppletStart as )
    {
        this.as_ = as;
    }
    public void appletResize( int width, int height )
    {
        this.as_.appletResize_( width, height );
    }
    public AppletContext getAppletContext()
    {
        return this.as_.getAppletContext_();
    }
    public URL getCodeBase()
    {
        return this.as_.getCodeBase_();
    }
    public URL getDocumentBase()
    {
        return this.as_.getDocumentBase_();
    }
    public String getParameter( String name )
    {
        return this.as_.getParameter_( name );
    }
    public boolean isActive()
    {
        return this.as_.isActive_();
    }
    private AppletStart as_;
}
