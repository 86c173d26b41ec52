package com.company.product.services.event.rendering;

public class EventRenderingService {
}
