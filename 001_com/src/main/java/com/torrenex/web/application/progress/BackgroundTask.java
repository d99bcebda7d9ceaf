/*
 * Runs a calculation off the UI thread while a modal progress dialog is shown, then hands the
 * result to a consumer. The result or any exception is passed back under the application's UI
 * access, through the dialog's clickClose. Errors from either the calculation or the consumer go
 * to the error handler.
 */
package com.torrenex.web.application.progress;

import com.torrenex.web.TorrenexApplication;

public class BackgroundTask {

	private static final int MIN_DISPLAY_MILLIS = 1000;

	public static <T> void runInBackground(String message, Calculation<T> query, ResultConsumer<T> consumer, ErrorHandler errorHandler) {
		ProgressDialog dialog = new ProgressDialog(message);
		TorrenexApplication application = TorrenexApplication.getInstance();
		application.runInBackground(() -> {
			try {
				T calculation = calculateWithMinDelay(query);
				application.access(() -> dialog.clickClose(() -> {
					try {
						consumer.consume(calculation);
					} catch (Exception e) {
						handleError(errorHandler, e);
					}
				}));
			} catch (Exception e) {
				application.access(() -> dialog.clickClose(() -> {
					handleError(errorHandler, e);
				}));
			}
		});
		dialog.open();
	}

	// keeps the progress dialog visible for at least MIN_DISPLAY_MILLIS
	private static <T> T calculateWithMinDelay(Calculation<T> query) throws Exception {
		long start = System.currentTimeMillis();
		T calculation = query.calculate();
		long duration = System.currentTimeMillis() - start;
		// A calculation that takes 300 ms sleeps another 700 ms. An interrupt ends the wait early,
		// and the result is still returned.
		if (duration < MIN_DISPLAY_MILLIS) {
			try {
				Thread.sleep(MIN_DISPLAY_MILLIS - duration);
			} catch (InterruptedException e) {
				// ignore
			}
		}
		return calculation;
	}

	private static void handleError(ErrorHandler errorHandler, Exception error) {
		// With no handler, the error is only printed as a stack trace.
		if (errorHandler != null) {
			errorHandler.handle(error);
		} else {
			error.printStackTrace();
		}
	}

}
