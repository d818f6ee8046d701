package com.valrolor.sima.action;

import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.valrolor.sima.model.Config;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * REST resource that reads and replaces the stored plugin config. Both methods answer only system
 * admins.
 */
@Path("/")
@Scanned
public class ConfigResource {
  private PluginSettingsFactory _pluginSettingsFactory;
  private TransactionTemplate _transactionTemplate;
  private UserManager _userManager;

  @GET
  @Produces({MediaType.APPLICATION_JSON})
  public Response get(@Context HttpServletRequest request) {
    // Anonymous callers and non-admins get 401 before any settings are read.
    if (!isAuthorized(request)) {
      return Response.status(Response.Status.UNAUTHORIZED).build();
    }
    Config config = new Config();
    // A new Config is filled from plugin settings on each call, so the reply shows the stored
    // values and not state kept in this resource.
    return Response.ok(config.load(_transactionTemplate, _pluginSettingsFactory, null)).build();
  }

  @PUT
  @Consumes({MediaType.APPLICATION_JSON})
  public Response put(Config config, @Context HttpServletRequest request) {
    if (!isAuthorized(request)) {
      return Response.status(Response.Status.UNAUTHORIZED).build();
    }

    // The request body overwrites the stored settings. Success returns 204 with no body.
    config.save(_transactionTemplate, _pluginSettingsFactory, null);
    return Response.noContent().build();
  }

  /**
   * A null remote user means nobody is logged in. Only a logged-in system admin passes.
   */
  private boolean isAuthorized(HttpServletRequest request) {
    UserProfile user = _userManager.getRemoteUser();
    if ((user != null) && (_userManager.isSystemAdmin(user.getUserKey()))) {
      return true;
    }
    return false;
  }

  ConfigResource(
      @ComponentImport PluginSettingsFactory pluginSettingsFactory,
      @ComponentImport TransactionTemplate transactionTemplate,
      @ComponentImport UserManager userManager
  ) {
    _pluginSettingsFactory = pluginSettingsFactory;
    _transactionTemplate = transactionTemplate;
    _userManager = userManager;
  }

  /// setting
  public void setPluginSettingsFactory(PluginSettingsFactory value) {
    _pluginSettingsFactory = value;
  }
  public void setTransactionTemplate(TransactionTemplate value) {
    _transactionTemplate = value;
  }
  public void setUserManager(UserManager value) {
    _userManager = value;
  }
}
