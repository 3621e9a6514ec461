package location.internal;

/**
 * A callback that completes the given TCS with the status of the received result, and calls
 * {@code d()} on the stored listener when cleaned up.
 */
final class CompletionCallback extends ResultCallbackBase {
  final y8.k_2 taskCompletionSource;
  final o8.C_2 listener;

  CompletionCallback(y8.k_2 taskCompletionSource, final o8.C_2 listener) {
    super();
    this.taskCompletionSource = taskCompletionSource;
    this.listener = listener;
  }

  @Override
  final public void onResult(ResultHolder result) {
    O7.v_2.b(result.getStatus(), taskCompletionSource);
  }

  @Override
  public final void cleanUp() {
    listener.d();
  }
}
