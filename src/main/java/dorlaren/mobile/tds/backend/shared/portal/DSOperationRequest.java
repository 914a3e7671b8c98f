package dorlaren.mobile.tds.backend.shared.portal;

/**
 * A data source operation sent to the portal, serialized by Jackson: which data source and which
 * operation. Subclasses carry the data.
 */
public class DSOperationRequest {

	private String dataSource;
	private String operationType;

	public String getDataSource() {
		return dataSource;
	}

	public void setDataSource(String dataSource) {
		this.dataSource = dataSource;
	}

	public String getOperationType() {
		return operationType;
	}

	public void setOperationType(String operationType) {
		this.operationType = operationType;
	}
}
