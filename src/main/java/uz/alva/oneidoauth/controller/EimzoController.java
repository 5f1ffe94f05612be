/*
 * Exposes GET /api/r1/v1/eimzo/uuid, which wraps the string from EimzoService.getUUID in a
 * DataResponse. The resource server config lets this path through without authentication.
 */
package uz.alva.oneidoauth.controller;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import uz.alva.oneidoauth.dto.oauth2.DataResponse;
import uz.alva.oneidoauth.service.EimzoService;

@RestController
@RequestMapping("/api/r1/v1/eimzo")
public class EimzoController {

    private final EimzoService eimzoService;

    public EimzoController(EimzoService eimzoService) {
        this.eimzoService = eimzoService;
    }

    @GetMapping("uuid")
    public DataResponse uuid() {
        return new DataResponse(eimzoService.getUUID());
    }
}
