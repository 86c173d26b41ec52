package com.company.product.services.event.rendering.descriptor;

public class JobTypeDescriptor {
}
