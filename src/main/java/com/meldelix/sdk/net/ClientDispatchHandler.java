package com.meldelix.sdk.net;

import com.meldelix.sdk.net.request.BaseRequest;

import java.util.List;

/**
 * A client that the connection manager dispatches requests for: its name
 * routes stored requests back to it, and it may modify its queue before
 * the queue is executed.
 */
public interface ClientDispatchHandler {
  public String getClientName();
  public List<BaseRequest<?>> preQueueDispatch(List<BaseRequest<?>> queue);
}
