/*
 * Binds values from a ResultSet row into PreparedStatement parameters, keeping one reader/writer
 * pair per target index so that type resolution runs only on the first row. write gets the pair
 * from getReaderWriter. On a cache miss, that method reads the source column type from result set
 * metadata and fetches the statement's parameter metadata once. It then builds CellMapProperties
 * and asks JdbcConverter for the reader and writer. A session variable placeholder swaps the row
 * reader for one that reads an engine variable. The setters change the shared property objects
 * that JdbcConverter receives when pairs are built, and clear drops the cached pairs and metadata.
 */
package com.zenriza.engine.actionCodes.loader;

import com.zenriza.engine.action.common.ActionCodeTypeI;
import com.zenriza.engine.action.common.BindExpressionReplacer;
import com.zenriza.engine.core.actionCodes.convert.JdbcConverter;
import com.zenriza.engine.core.api.impl.CellMapProperties;
import com.zenriza.engine.core.api.impl.jdbc.JdbcReaderProperties;
import com.zenriza.engine.core.api.impl.jdbc.JdbcWriterProperties;
import com.zenriza.engine.core.common.objects2.IVariable;
import com.zenriza.runtime.api.ICellReader;
import com.zenriza.runtime.api.ICellWriter;

import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class JdbcBinder {

	/**
	 * Use the expected target column type instead of string conversion
	 */
	private ParameterMetaData parameterMetadata;
	/**
	 * Writer-side options (date as timestamp, NVarchar handling, implicit conversion), passed to
	 * JdbcConverter for every writer built.
	 */
	JdbcWriterProperties converter;
	//The index start from 1
	CellReaderWriter[] readersWriters;
	Map<Integer, CellMapProperties> properties;

	/**
	 * Reader-side options, changed through setGetDateAsTimestamp and passed to each result set
	 * reader built.
	 */
	JdbcReaderProperties sourceProperties;
	private ActionCodeTypeI actionCode;
	private ResultSetMetaData sourceMetadata;

	private class JdbcBinderException extends Exception {

		JdbcBinderException(String message) {
			super(message);
		}

	}

	public void setParameterMetadata(final ParameterMetaData parameterMetadata) {
		this.parameterMetadata = parameterMetadata;
	}

	/**
	 * Pour eviter de convertir les dates en chaine
	 * @param setDateAsTimestamp
	 */
	public void setSetDateAsTimestamp(boolean setDateAsTimestamp) {
		converter.setDateAsTimestamp(setDateAsTimestamp);
	}

	/**
	 * @param useVarcharInsteadOfNVarchar
	 */
	public void setSetNVarcharAsNVarchar(boolean useVarcharInsteadOfNVarchar) {
		converter.setNVarcharAsVarchar(useVarcharInsteadOfNVarchar);
	}

	public void setDisableImplicitConversion(boolean setDisableImplicitConversion) {
		converter.setDisableImplicitConversion(setDisableImplicitConversion);
	}

	public JdbcBinder(ActionCodeTypeI actionCode) {
		this.actionCode = actionCode;
		properties = new HashMap<>();
		readersWriters = new CellReaderWriter[0];
		converter = new JdbcWriterProperties();
		sourceProperties = new JdbcReaderProperties();
	}

	/**
	 * parameterMetadataIsSet keeps its value here. After clear, the statement's parameter metadata
	 * is therefore not requested again, and targets take the source type.
	 */
	public void clear() {
		sourceMetadata = null;
		parameterMetadata = null;
		properties.clear();
		this.readersWriters = new CellReaderWriter[0];
		this.map = null;
	}

	/**
	 * Set before the getParameterMetaData call, so a driver that throws is asked only once.
	 */
	boolean parameterMetadataIsSet = false;
	Map<Integer, Integer> map = new HashMap<>();

	/**
	 * Cached pair for one target parameter: the reader takes the value from the current row and
	 * the writer binds it to the statement.
	 */
	public class CellReaderWriter {
		ICellReader reader;
		ICellWriter writer;

		public void write(ResultSet resultSet, PreparedStatement statement) throws Exception {
			writer.write(statement, reader.read(resultSet));
		}

	}

	private void resize(final int newSize) {
		this.readersWriters = Arrays.copyOf(readersWriters, newSize);
	}

	/**
	 * Indexes are 1-based. A miss beyond the array grows it and returns null; for example, length
	 * 2 and index 5 give length 5 and null. An in-range slot not yet filled also returns null.
	 */
	private CellReaderWriter getReaderWriter(final int index) {
		if (readersWriters.length < index) {
			resize(index);
			return null;
		} else {
			return readersWriters[index - 1];
		}
	}

	/**
	 * Grows the array the same way so that slot index-1 exists; Arrays.copyOf pads the new slots
	 * with null.
	 */
	private void putReaderWriter(final int index, final CellReaderWriter readerWriter) {
		if (readersWriters.length < index) {
			resize(index);
		}
		readersWriters[index - 1] = readerWriter;
	}

	public void write(final int targetIndex, final ResultSet rSet, final int sourceIndex, final PreparedStatement stmt,
			final Integer sourceType, BindExpressionReplacer.BindedExpressionPlaceHolder variablePlaceHolder) throws Exception {
		BindExpressionReplacer.SessionVariablePlaceHolder placeHolder = null;
		if (variablePlaceHolder != null) {
			placeHolder = variablePlaceHolder.getVariablePlaceHolder(targetIndex);
		}
		getReaderWriter(targetIndex, rSet, sourceIndex, stmt, sourceType, placeHolder).write(rSet, stmt);
	}

	/**
	 * The target type comes from parameter metadata when available. If the driver throws,
	 * parameterMetadata is dropped so that later columns also use the source type; for example, a
	 * VARCHAR source gives a VARCHAR target.
	 */
	private CellMapProperties createProperties(final int targetIndex, final int sourceIndex, final int sourceType) {
		CellMapProperties property = new CellMapProperties();
		property.targetIndex = targetIndex;
		property.sourceIndex = sourceIndex;
		property.sourceType = sourceType;
		if (parameterMetadata != null) {
			try {
				property.targetType = parameterMetadata.getParameterType(targetIndex);
			} catch (final Exception e) {
				// Not implemented by every driver: fall back to the source type
				parameterMetadata = null;
				property.targetType = property.sourceType;
			}
		} else {
			property.targetType = property.sourceType;
		}
		return property;
	}

	private CellReaderWriter getReaderWriter(final int targetIndex, final ResultSet rSet, final int sourceIndex,
			final PreparedStatement stmt, Integer sourceType, BindExpressionReplacer.SessionVariablePlaceHolder variablePlaceHolder)
			throws Exception {
		CellReaderWriter readerWriter = getReaderWriter(targetIndex);
		if (readerWriter == null) {// Only the first row use reflexion
			// A non-null sourceType with sourceIndex -1 marks a value with no source column, so
			// type -1 is used and metadata is not read. Otherwise the result set's column type
			// replaces any type passed in.
			if (sourceType != null && sourceIndex == -1) {
				sourceType = -1;
			} else {
				this.sourceMetadata = rSet.getMetaData();
				sourceType = sourceMetadata.getColumnType(sourceIndex);
			}
			if (parameterMetadata == null && !parameterMetadataIsSet) {
				try {
					parameterMetadataIsSet = true;
					parameterMetadata = stmt.getParameterMetaData();
				} catch (final Exception e) {
					// Not implemented by every driver
				}
			}
			CellMapProperties property = createProperties(targetIndex, sourceIndex, sourceType);
			ICellReader reader = null;
			// A placeholder for this target replaces the result set reader; the writer is built
			// the same way in both cases.
			if (variablePlaceHolder != null) {
				reader = createSessionVariableReader(variablePlaceHolder, property);
			} else {
				reader = JdbcConverter.getResultSetCellReader(property, sourceProperties);

			}
			ICellWriter writer = JdbcConverter.getPreparedStatementCellWriter(property, converter);
			readerWriter = new CellReaderWriter();
			readerWriter.reader = reader;
			readerWriter.writer = writer;
			putReaderWriter(targetIndex, readerWriter);
			return readerWriter;
		} else {
			return readerWriter;
		}
	}

	/**
	 * Resolves the placeholder path to a full variable name in the action's context. Returns a
	 * reader that ignores the row and calls the action code's typed getter on each read. Only
	 * string, integer and boolean variables are accepted; any other type throws
	 * JdbcBinderException.
	 */
	private ICellReader<? extends Object> createSessionVariableReader(
			BindExpressionReplacer.SessionVariablePlaceHolder variablePlaceHolder, CellMapProperties property) throws JdbcBinderException {
		String variableFullPath = actionCode.engineContext.resolveVariableName(variablePlaceHolder.getVariablePath(),
				actionCode.actionName);
		IVariable var = actionCode.engineContext.getVariable(variableFullPath);
		ICellReader<? extends Object> res = null;
		int sourceType = 0;
		if ("string".equalsIgnoreCase(var.getType())) {
			sourceType = -1;
			res = (r) -> actionCode.getStringParameter(variableFullPath);
		} else if ("integer".equalsIgnoreCase(var.getType())) {
			sourceType = Types.INTEGER;
			res = (r) -> actionCode.getIntegerParameter(variableFullPath);
		} else if ("boolean".equalsIgnoreCase(var.getType())) {
			sourceType = Types.BOOLEAN;
			res = (r) -> actionCode.getBooleanParameter(variableFullPath);
		} else {
			throw new JdbcBinderException(String.format(
					"The session variable %s has not a supported type(String, Integer, Boolean)", variableFullPath));
		}
		// Only sourceType changes here; targetType was already fixed by createProperties from the
		// column type or parameter metadata.
		property.sourceType = sourceType;
		return res;
	}

	/**
	 * Sets the reader-side date option on sourceProperties, which JdbcConverter receives when
	 * result set readers are built.
	 */
	public void setGetDateAsTimestamp(boolean getDateAsTimestamp) {
		sourceProperties.setDateAsTimestamp(getDateAsTimestamp);

	}

}
