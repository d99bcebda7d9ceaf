package com.torrenex.data.config.triggers.actions;

import com.torrenex.agent.config.base.ShortNameProvider;

public enum HttpRequestMethod implements ShortNameProvider
{
  GET("GET", false),
  POST("POST", true),
  PUT("PUT", true),
  DELETE("DELETE", false);

  private final String httpRequestMethod;
  private final boolean bodyFormData;

  HttpRequestMethod(String httpRequestMethod, boolean bodyFormData)
  {
    this.httpRequestMethod = httpRequestMethod;
    this.bodyFormData = bodyFormData;
  }

  /**
   * The method name as sent in the request line.
   */
  public String getHttpRequestMethod()
  {
    return httpRequestMethod;
  }

  /**
   * Whether the request carries the form data or JSON in its body (otherwise in the query).
   */
  public boolean isBodyFormData()
  {
    return bodyFormData;
  }

  @Override
  public String getShortName()
  {
    return httpRequestMethod;
  }
}
