package com.company.product.services.authentication.runas;

public class RunAsService {
}
