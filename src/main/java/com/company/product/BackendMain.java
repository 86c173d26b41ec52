package com.company.product;

import com.company.product.updater.ProductUpdater;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/** The program's start: the database updater first, then the services until the process is stopped. */
public class BackendMain {

	public static AnnotationConfigApplicationContext start() {
		new ProductUpdater().checkAndUpdate();
		return new AnnotationConfigApplicationContext(BackendConfiguration.class);
	}

	public static void main(String[] args) throws InterruptedException {
		AnnotationConfigApplicationContext context = start();
		context.registerShutdownHook();
		Thread.currentThread().join();
	}
}
