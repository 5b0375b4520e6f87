package com.mibetro.common.filters;

import com.mibetro.common.core.BaseContext;
import com.mibetro.common.jcservice.XmlRequest;
import com.mibetro.common.serialization.MibetroParcelable;

/**
 * A condition of a server list request: it writes itself into the request XML.
 */
public interface MessageFilter extends MibetroParcelable {

    void toXml(BaseContext context, XmlRequest request);
}
