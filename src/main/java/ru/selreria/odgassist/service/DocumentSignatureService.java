/*
 * Stores document signatures in a map sorted by id, giving each its id through
 * DefaultService.idFor, and lists those that carry a given signature code.
 */
package ru.selreria.odgassist.service;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.stream.Collectors;

import ru.selreria.odgassist.model.signatures.DocumentSignature;

/**
 * Signatures put on documents, kept in memory.
 */
public class DocumentSignatureService {
    private final Map<Long, DocumentSignature> signatures = new ConcurrentSkipListMap<>();

    public void save(DocumentSignature documentSignature) {
        documentSignature.setId(DefaultService.idFor(documentSignature.getId()));
        signatures.put(documentSignature.getId(), documentSignature);
    }

    /**
     * Signatures with this signature code.
     */
    public List<DocumentSignature> getByDocumentSignature(String signature) {
        // Objects.equals lets a null code match signatures whose code is null; results come in
        // ascending id order.
        return signatures.values().stream()
                .filter(s -> Objects.equals(s.getSignature(), signature))
                .collect(Collectors.toList());
    }
}
