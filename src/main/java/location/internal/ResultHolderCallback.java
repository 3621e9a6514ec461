package location.internal;

/**
 * A callback that completes the TCS stored in {@link #taskCompletionSource} with the status of
 * the received result and the stored {@link #value}.
 */
final class ResultHolderCallback extends ResultCallbackBase {

  final y8.k_2 taskCompletionSource;
  final Object value;

  ResultHolderCallback(Object value, y8.k_2 taskCompletionSource) {
    super();
    this.value = value;
    this.taskCompletionSource = taskCompletionSource;
  }

  @Override
  final public void onResult(ResultHolder value) {
    O7.v_2.a(value.getStatus(), this.value, this.taskCompletionSource);
  }

  @Override
  public final void cleanUp() {
  }
}
