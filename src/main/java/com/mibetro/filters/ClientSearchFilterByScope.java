/*
 * Wraps a fixed Scope as a message filter. toXml lets the scope add its own filter data to the
 * request, and the scope crosses parcels as a Java Serializable.
 */
package com.mibetro.filters;

import com.mibetro.common.core.BaseContext;
import com.mibetro.common.filters.MessageFilter;
import com.mibetro.common.jcservice.XmlRequest;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.ui.teamwork.Scope;

public class ClientSearchFilterByScope implements MessageFilter {

	private final Scope _scope;

	public ClientSearchFilterByScope(Scope scope) {
		_scope = scope;
	}

  private ClientSearchFilterByScope(ParcelReader in) {
    _scope = (Scope)in.readSerializable();
  }

  @Override
	public void toXml(BaseContext context, XmlRequest request) {
		_scope.addFilterToXml(request);
	}

  @Override
  public void writeToParcel(ParcelWriter dest) {
    dest.writeSerializable(_scope);
  }

}
