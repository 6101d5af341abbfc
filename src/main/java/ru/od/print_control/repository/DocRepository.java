package ru.od.print_control.repository;

import java.util.ArrayList;
import java.util.List;

import ru.od.print_control.entity.Document;
import ru.od.print_control.entity.DocumentWrapper;

/**
 * Look-up of print-control documents (a bean of the application context).
 */
public class DocRepository {

    /**
     * The document versions of the wrapper.
     */
    public List<Document> findByDocumentWrapper(DocumentWrapper documentWrapper) {
        if (documentWrapper == null) {
            return new ArrayList<>();
        }
        return new ArrayList<>(documentWrapper.getDocumentTestArray());
    }
}
