/*
 * Filters by the scope current when a request is built. toXml creates a ScopeHandler for the
 * context on each call and lets its scope add the filter, and because the class holds no state,
 * its parcel methods write and read nothing.
 */
package com.mibetro.filters;

import com.mibetro.common.core.BaseContext;
import com.mibetro.common.filters.MessageFilter;
import com.mibetro.common.jcservice.XmlRequest;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.ui.teamwork.ScopeHandler;

public class TeamWorkFilterByScope implements MessageFilter {
  public TeamWorkFilterByScope() {
  }

  @Override
  public void toXml(BaseContext context, XmlRequest request) {
    new ScopeHandler(context).getScope().addFilterToXml(request);
  }

  @Override
  public void writeToParcel(ParcelWriter dest) {

  }

  @SuppressWarnings("unused")
  private TeamWorkFilterByScope(ParcelReader in) {

  }
}
